package com.prilavia.tools;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The window that shows one server's trace lines; DeploymentConsoleServer appends to textArea.
 */
public class DeploymentConsoleTraceWindow extends JDialog {

    private static final long serialVersionUID = 1L;

    public DeploymentConsoleTraceWindow(JFrame owner, boolean modal) {
        super(owner, modal);
        initComponents();
    }

    private void initComponents() {
        textArea = new JTextArea();
        textArea.setName("textArea"); // NOI18N
        // The user can only read and scroll the trace, never edit it.
        textArea.setEditable(false);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setName("scrollPane"); // NOI18N
        // Sets only the packed window size; the text area grows with its lines and scrolls inside
        // this.
        scrollPane.setPreferredSize(new Dimension(700, 400));

        setName("traceWindow"); // NOI18N
        // Closing only hides the window; the server wrapper keeps it for the next trace watch.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        getContentPane().add(scrollPane);
        pack();
    }

    JTextArea textArea;
}

/*
 * Builds a modal, non-resizable about dialog whose texts all come from the application framework's
 * resource map for this class. The layout is a bold title, a description, a two-column grid of
 * version and vendor labels beside their values, and a Close button. The constructor builds the
 * components first and only then makes closeButton the root pane's default button, so Enter closes
 * the dialog. The button's action is closeAboutBox, looked up by name in the framework's action
 * map, and it disposes the dialog.
 */
package com.prilavia.tools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The Help menu's about box: the application's title, version and vendor from its resources.
 */
public class DeploymentConsoleAboutBox extends JDialog {

    private static final long serialVersionUID = 1L;

    public DeploymentConsoleAboutBox(JFrame parent) {
        // Passing the frame makes it the dialog's owner, so the modal dialog is tied to that
        // window.
        super(parent);
        initComponents();
        // closeButton is only assigned inside initComponents, so this call must come after it; run
        // earlier, it would receive null.
        getRootPane().setDefaultButton(closeButton);
    }

    /**
     * The framework finds this method through the name "closeAboutBox" when the button's action is
     * looked up, so that string and this method name must match.
     */
    @Action
    public void closeAboutBox() {
        // Disposing releases the window; with DISPOSE_ON_CLOSE the title-bar close does the same.
        dispose();
    }

    private void initComponents() {
        // The about box map's parent is the application's map, so the Application.* keys come
        // from resources/DeploymentConsole.properties.
        ResourceMap resourceMap = Application.getInstance(DeploymentConsole.class).getContext().getResourceMap(DeploymentConsoleAboutBox.class);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(resourceMap.getString("title")); // NOI18N
        setModal(true);
        setName("aboutBox"); // NOI18N
        setResizable(false);

        JLabel appTitleLabel = new JLabel(resourceMap.getString("Application.title")); // NOI18N
        // OR-ing BOLD into the current style keeps any italic, and the size grows by 4 points, so
        // a 12-point label font becomes a 16-point bold one.
        appTitleLabel.setFont(appTitleLabel.getFont().deriveFont(appTitleLabel.getFont().getStyle() | Font.BOLD, appTitleLabel.getFont().getSize() + 4));
        appTitleLabel.setName("appTitleLabel"); // NOI18N
        JLabel appDescLabel = new JLabel(resourceMap.getString("Application.description")); // NOI18N
        appDescLabel.setName("appDescLabel"); // NOI18N

        // Zero rows with two columns lets the grid add a row for each label/value pair, so the
        // four labels give two rows, with a 12-pixel gap between columns and a 4-pixel gap between
        // rows.
        JPanel fieldPanel = new JPanel(new GridLayout(0, 2, 12, 4));
        fieldPanel.add(new JLabel(resourceMap.getString("versionLabel.text"))); // NOI18N
        fieldPanel.add(new JLabel(resourceMap.getString("Application.version"))); // NOI18N
        fieldPanel.add(new JLabel(resourceMap.getString("vendorLabel.text"))); // NOI18N
        fieldPanel.add(new JLabel(resourceMap.getString("Application.vendor"))); // NOI18N

        // The leading FlowLayout keeps the grid at its preferred width against the left edge
        // instead of letting the SOUTH region stretch it across the dialog.
        JPanel fieldWrapPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        fieldWrapPanel.add(fieldPanel);

        JPanel textPanel = new JPanel(new BorderLayout(0, 8));
        textPanel.add(appTitleLabel, BorderLayout.NORTH);
        textPanel.add(appDescLabel, BorderLayout.CENTER);
        textPanel.add(fieldWrapPanel, BorderLayout.SOUTH);

        closeButton = new JButton();
        // Setting the action gives the button its text from the action's resources, and clicking
        // it runs closeAboutBox on this dialog instance.
        closeButton.setAction(Application.getInstance(DeploymentConsole.class).getContext().getActionMap(DeploymentConsoleAboutBox.class, this).get("closeAboutBox")); // NOI18N
        closeButton.setName("closeButton"); // NOI18N
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(closeButton);

        JPanel contentPanel = new JPanel(new BorderLayout(0, 12));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        contentPanel.add(textPanel, BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(contentPanel);
        // pack sizes the dialog to its components' preferred sizes, and because resizing is off,
        // that size stays.
        pack();
    }

    private JButton closeButton;
}

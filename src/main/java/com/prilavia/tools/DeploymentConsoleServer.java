/*
 * Console wrapper for one server. It becomes the server's event handler, forwards state changes
 * and app up and down events to the view, and owns a trace window attached to the main frame.
 * Trace watch has two parts: whether the window is visible, and traceEnabled, which records
 * whether the server-side watch is running. Start and stop keep these in step and write banner
 * lines into the window. Trace records are appended on the Swing event thread only while
 * traceEnabled is set, and close disposes the window when the server goes down.
 */
package com.prilavia.tools;

import com.prilavia.deploy.App;
import com.prilavia.deploy.Server;
import com.prilavia.server.mon.SrvMonHeartbeatMessage;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

class DeploymentConsoleServer implements Server.EventHandler {

    private final class TraceWindowListener extends WindowAdapter {
        @Override
        public final void windowClosing(WindowEvent e) {
            onTraceWindowClosing();
        }
    }

    private final DeploymentConsoleView view;
    private final Server server;
    private final TraceWindowListener traceWindowListener;
    private final DeploymentConsoleTraceWindow traceWindow;
    private DefaultMutableTreeNode treeNode;
    /**
     * True only after server.startTraceWatch has succeeded and until stopTraceWatch succeeds.
     * onTraceRecord reads it on the event thread.
     */
    private boolean traceEnabled;

    DeploymentConsoleServer(DeploymentConsoleView view, Server server) {
        this.view = view;
        this.server = server;
        this.traceWindowListener = new TraceWindowListener();
        JFrame mainFrame = DeploymentConsole.getApplication().getMainFrame();
        this.traceWindow = new DeploymentConsoleTraceWindow(mainFrame, false);
        this.traceWindow.setTitle("Server Trace ('" + getName() + "')");
        this.traceWindow.addWindowListener(this.traceWindowListener);
        this.traceWindow.setLocationRelativeTo(mainFrame);
        server.setEventHandler(this);
    }

    /**
     * Closing the window only hides it, so this message explains how to actually stop the watch or
     * show the window again.
     */
    private final void onTraceWindowClosing() {
        JOptionPane.showMessageDialog(this.traceWindow, "Closing the trace window just hides the trace window and does not stop the server trace watch. To stop\ntrace watch, use the \"Stop Trace Watch\" server menu option. To make a hidden trace window visible,\nuse the \"Start Trace Watch...\" menu option.", "Information", JOptionPane.INFORMATION_MESSAGE);
    }

    final DefaultMutableTreeNode setTreeNode(DefaultMutableTreeNode treeNode) {
        this.treeNode = treeNode;
        return this.treeNode;
    }

    final DefaultMutableTreeNode getTreeNode() {
        return treeNode;
    }

    final boolean isOpen() {
        return this.server.getState() == Server.State.Open;
    }

    public final String getName() {
        return this.server.getName();
    }

    final DeploymentConsoleHost getHost() {
        return (DeploymentConsoleHost)this.server.getHost().getEventHandler();
    }

    final void stop() throws Exception {
        this.server.stop();
    }

    final void restart() throws Exception {
        this.server.restart();
    }

    final void kill() throws Exception {
        this.server.kill();
    }

    /**
     * Always shows the window. Only when no watch is running does it start the server watch, first
     * writing a start banner preceded by a blank-line separator if the window already has text. On
     * failure it logs an error line and rethrows; traceEnabled stays false, so a later call tries
     * again.
     */
    final void startTraceWatch() throws Exception {
        DeploymentConsole.getApplication().show(this.traceWindow);
        if (!this.traceEnabled) {
            if (this.traceWindow.textArea.getText().length() > 0)
                this.traceWindow.textArea.append("\n");
            this.traceWindow.textArea.append("********** [" + (new Date().toString()) + "] Server trace watch started.\n");
            try {
                this.server.startTraceWatch();
                this.traceEnabled = true;
            }
            catch(Exception e) {
                this.traceWindow.textArea.append("********** [" + (new Date().toString()) + "] Server trace start error (" + e.toString() + ")]\n");
                throw e;
            }
        }
    }

    final void stopTraceWatch() throws Exception {
        // Hides the window even when no watch is running. A stop failure is logged but not
        // rethrown, and traceEnabled stays true, so the watch still counts as running and records
        // keep being appended.
        this.traceWindow.setVisible(false);
        if (this.traceEnabled) {
            try {
                this.server.stopTraceWatch();
                this.traceEnabled = false;
                this.traceWindow.textArea.append("********** [" + (new Date().toString()) + "] Server trace watch stopped.\n");
            }
            catch(Exception e) {
                this.traceWindow.textArea.append("********** [" + (new Date().toString()) + "] Server trace watch stop error [" + e.toString() + "]\n");
            }
        }
    }

    final void close() {
        this.traceWindow.dispose();
    }

    @Override
    public final void onStateChange(Server.State state) {
        this.view.onServerStateChange(this);
    }

    @Override
    public final void onAppUp(App app) {
        this.view.onAppUp(new DeploymentConsoleApp(this.view, app));
    }

    @Override
    public final void onAppDown(App app) {
        this.view.onAppDown((DeploymentConsoleApp)app.getEventHandler());
    }

    @Override
    public final void onTraceRecord(final String record) {
        // Swing text must be changed on the event thread, so the append is queued there.
        // traceEnabled is checked when the task runs, so records still queued when a stop
        // completes are dropped.
        SwingUtilities.invokeLater(
            new Runnable() {
                @Override
                public final void run() {
                    if (traceEnabled)
                        traceWindow.textArea.append(record);
                }
            }
        );
    }

    @Override
    public final void onHeartbeat(SrvMonHeartbeatMessage message) {
    }

    @Override
    public final String toString() {
        return this.server.getName();
    }
}

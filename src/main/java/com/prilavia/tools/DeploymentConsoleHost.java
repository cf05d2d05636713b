/*
 * Console wrapper for one host. It becomes the host's event handler and turns server up and down
 * events into view calls, creating one DeploymentConsoleServer for each server that comes up.
 */
package com.prilavia.tools;

import com.prilavia.deploy.Host;
import com.prilavia.deploy.Server;

import javax.swing.tree.DefaultMutableTreeNode;

final class DeploymentConsoleHost implements Host.EventHandler {

    private final DeploymentConsoleView view;
    private final String treeNodeLabel;
    private DefaultMutableTreeNode treeNode;

    DeploymentConsoleHost(DeploymentConsoleView view, Host host) {
        this.view = view;
        // The label is computed once, as the host name followed by the numeric address in
        // brackets. It keeps that value for the life of this object.
        this.treeNodeLabel =  host.getAddress().getHostName() + " [" + host.getAddress().getHostAddress() + "]";
        host.setEventHandler(this);
    }

    final DefaultMutableTreeNode setTreeNode(DefaultMutableTreeNode treeNode) {
        this.treeNode = treeNode;
        return this.treeNode;
    }

    final DefaultMutableTreeNode getTreeNode() {
        return treeNode;
    }

    @Override
    public final void onServerUp(Server server) {
        this.view.onServerUp(new DeploymentConsoleServer(this.view, server));
    }

    @Override
    public final void onServerDown(Server server) {
        // The server's handler is the wrapper that onServerUp made. The view is told first, and
        // then close disposes that wrapper's trace window.
        DeploymentConsoleServer serverView = (DeploymentConsoleServer)server.getEventHandler();
        this.view.onServerDown(serverView);
        serverView.close();
    }

    @Override
    public final String toString() {
        return this.treeNodeLabel; 
    }
}

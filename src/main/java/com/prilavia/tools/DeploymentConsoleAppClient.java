/*
 * Console wrapper for one connected client. It registers as the client's handler so
 * onClientDisconnected can recover it, and toString gives the client name for the tree.
 */
package com.prilavia.tools;

import com.prilavia.deploy.AppClient;

import javax.swing.tree.DefaultMutableTreeNode;

class DeploymentConsoleAppClient implements AppClient.EventHandler {

    private final AppClient client;
    private DefaultMutableTreeNode treeNode;

    DeploymentConsoleAppClient(DeploymentConsoleView view, AppClient client) {
        this.client = client;
        client.setEventHandler(this);
    }

    final DefaultMutableTreeNode setTreeNode(DefaultMutableTreeNode treeNode) {
        this.treeNode = treeNode;
        return this.treeNode;
    }

    final DefaultMutableTreeNode getTreeNode() {
        return treeNode;
    }

    public final String getName() {
        return client.getName();
    }

    /**
     * The cast holds only while the client's app has a DeploymentConsoleApp as its handler.
     */
    final DeploymentConsoleApp getApp() {
        return (DeploymentConsoleApp)client.getApp().getEventHandler();
    }

    @Override
    public final String toString() {
        return client.getName();
    }
}

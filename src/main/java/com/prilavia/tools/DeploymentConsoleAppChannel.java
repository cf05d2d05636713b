/*
 * Console wrapper for one channel. It registers as the channel's event handler so the channel and
 * its bus can be mapped back to console objects, and its name is the tree label.
 */
package com.prilavia.tools;

import com.prilavia.deploy.AppChannel;

import javax.swing.tree.DefaultMutableTreeNode;

class DeploymentConsoleAppChannel implements AppChannel.EventHandler {

    private final AppChannel channel;
    private DefaultMutableTreeNode treeNode;

    DeploymentConsoleAppChannel(DeploymentConsoleView view, AppChannel channel) {
        this.channel = channel;
        channel.setEventHandler(this);
    }

    final DefaultMutableTreeNode setTreeNode(DefaultMutableTreeNode treeNode) {
        this.treeNode = treeNode;
        return this.treeNode;
    }

    final DefaultMutableTreeNode getTreeNode() {
        return treeNode;
    }

    public final String getName() {
        return channel.getName();
    }

    /**
     * Reaches the DeploymentConsoleAppBus that registered itself as the bus's handler when the bus
     * was wrapped.
     */
    final DeploymentConsoleAppBus getBus() {
        return (DeploymentConsoleAppBus)channel.getBus().getEventHandler();
    }

    @Override
    public final String toString() {
        return channel.getName();
    }

}

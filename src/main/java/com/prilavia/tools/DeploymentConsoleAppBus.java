/*
 * Console wrapper for one bus of an app. On construction it becomes the bus's event handler, and
 * it forwards state changes and channel open and close events to the view, wrapping each newly
 * opened channel first.
 */
package com.prilavia.tools;

import com.prilavia.deploy.AppBus;
import com.prilavia.deploy.AppChannel;

import javax.swing.tree.DefaultMutableTreeNode;

class DeploymentConsoleAppBus implements AppBus.EventHandler {

    private final DeploymentConsoleView view;
    private final AppBus bus;
    private DefaultMutableTreeNode treeNode;

    DeploymentConsoleAppBus(DeploymentConsoleView view, AppBus bus) {
        this.view = view;
        this.bus = bus;
        bus.setEventHandler(this);
    }

    final DefaultMutableTreeNode setTreeNode(DefaultMutableTreeNode treeNode) {
        this.treeNode = treeNode;
        return this.treeNode;
    }

    final DefaultMutableTreeNode getTreeNode() {
        return treeNode;
    }

    public final String getName() {
        return bus.getName();
    }

    public final AppBus.State getState() {
        return bus.getState();
    }

    /**
     * The cast holds because the owning app's handler is the DeploymentConsoleApp whose onBusUp
     * created this wrapper.
     */
    final DeploymentConsoleApp getApp() {
        return (DeploymentConsoleApp)bus.getApp().getEventHandler();
    }

    @Override
    public final void onStateChange(AppBus.State state) {
        this.view.onAppBusStateChange(this);
    }

    @Override
    public final void onChannelOpened(AppChannel channel) {
        this.view.onAppChannelOpened(new DeploymentConsoleAppChannel(this.view, channel));
    }

    @Override
    public final void onChannelClosed(AppChannel channel) {
        // Returns the same channel wrapper that onChannelOpened created, found through the
        // channel's handler, so the view can match it to its tree node.
        this.view.onAppChannelClosed((DeploymentConsoleAppChannel)channel.getEventHandler());
    }

    @Override
    public final String toString() {
        return bus.getName();
    }

}

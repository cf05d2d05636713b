/*
 * Console wrapper for one flow, registered as the flow's handler. A flow has no name here, so its
 * tree label is built from the numeric flow id.
 */
package com.prilavia.tools;

import com.prilavia.deploy.AppFlow;

import javax.swing.tree.DefaultMutableTreeNode;

class DeploymentConsoleAppFlow implements AppFlow.EventHandler {

    private final AppFlow flow;
    private DefaultMutableTreeNode treeNode;

    DeploymentConsoleAppFlow(DeploymentConsoleView view, AppFlow flow) {
        this.flow = flow;
        flow.setEventHandler(this);
    }

    final DefaultMutableTreeNode setTreeNode(DefaultMutableTreeNode treeNode) {
        this.treeNode = treeNode;
        return this.treeNode;
    }

    final DefaultMutableTreeNode getTreeNode() {
        return treeNode;
    }

    public final int getId() {
        return flow.getId();
    }

    final DeploymentConsoleApp getApp() {
        return (DeploymentConsoleApp)flow.getApp().getEventHandler();
    }

    @Override
    public final String toString() {
        // For example, a flow with id 42 is labeled "(Id=42)".
        return "(Id=" + String.valueOf(this.flow.getId()) + ")";
    }

}

/*
 * Root handler for the console's host list. It takes the host collection from the view's model,
 * registers itself as its event handler, and wraps each host that comes up in a
 * DeploymentConsoleHost before passing it to the view.
 */
package com.prilavia.tools;

import com.prilavia.ci.XRuntime;
import com.prilavia.deploy.Host;
import com.prilavia.deploy.HostCollection;

import javax.swing.tree.DefaultMutableTreeNode;

final class DeploymentConsoleHostCollection implements HostCollection.EventHandler {

    private final DeploymentConsoleView view;
    private final HostCollection hostCollection;
    private DefaultMutableTreeNode treeNode;

    DeploymentConsoleHostCollection(DeploymentConsoleView view) {
        this.view = view;
        this.hostCollection = view.getModel().getHostCollection(); 
        this.hostCollection.setEventHandler(this);
    }    

    @Override
    public final String toString() {
        // The root label shows the runtime's app group and is read fresh each time the label is
        // requested.
        return "[AppGroup='" + XRuntime.getAppGroup() + "']";
    }

    final DefaultMutableTreeNode setTreeNode(DefaultMutableTreeNode treeNode) {
        this.treeNode = treeNode;
        return this.treeNode;
    }

    final DefaultMutableTreeNode getTreeNode() {
        return treeNode;
    }

    @Override
    public final void onHostUp(Host host) {
        this.view.onHostUp(new DeploymentConsoleHost(this.view, host));
    }
}

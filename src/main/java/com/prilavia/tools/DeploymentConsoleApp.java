/*
 * Wraps one deployed App for the console tree. The constructor makes this object the App's event
 * handler, and each App event becomes a call on the view; new buses, clients and flows are first
 * wrapped in their own console objects. Three fixed container nodes for buses, clients and flows
 * are built up front, but they are hung under the app's node only when setTreeNode is called.
 * Other console wrappers find this object again by casting app.getEventHandler().
 */
package com.prilavia.tools;

import com.prilavia.deploy.App;
import com.prilavia.deploy.AppBus;
import com.prilavia.deploy.AppClient;
import com.prilavia.deploy.AppFlow;

import javax.swing.tree.DefaultMutableTreeNode;

class DeploymentConsoleApp implements App.EventHandler {

    /**
     * Fixed grouping node in the app's subtree. The node's user object is the container itself, so
     * the JTree shows the label that toString returns.
     */
    abstract static class EntityContainer {
        String label;
        private DefaultMutableTreeNode treeNode;

        EntityContainer(String label) {
            this.label = label;
        }

        final void setTreeNode(DefaultMutableTreeNode treeNode) {
            this.treeNode = treeNode;
        }

        final DefaultMutableTreeNode getTreeNode() {
            return treeNode;
        }

        @Override
        public final String toString() {
            return label;
        }
    };

    static final class BusContainer extends EntityContainer {
        BusContainer() {
            super("<buses>");
        }
    }

    static final class ClientContainer extends EntityContainer {
        ClientContainer() {
            super("<clients>");
        }
    }

    static final class FlowContainer extends EntityContainer {
        FlowContainer() {
            super("<flows>");
        }
    }

    private final DeploymentConsoleView view;
    private final BusContainer busContainer;
    private final ClientContainer clientContainer;
    private final FlowContainer flowContainer;
    private final App app;
    private DefaultMutableTreeNode treeNode;

    /**
     * Each container node is created here, so the container getters return a node even before
     * setTreeNode is called. Registering as the App's handler is the last step, after every field
     * is set.
     */
    DeploymentConsoleApp(DeploymentConsoleView view, App app) {
        this.view = view;
        this.app = app;
        this.busContainer = new BusContainer();
        this.busContainer.setTreeNode(new DefaultMutableTreeNode(this.busContainer));
        this.clientContainer = new ClientContainer();
        this.clientContainer.setTreeNode(new DefaultMutableTreeNode(this.clientContainer));
        this.flowContainer = new FlowContainer();
        this.flowContainer.setTreeNode(new DefaultMutableTreeNode(this.flowContainer));
        app.setEventHandler(this);
    }

    /**
     * Adopts the given node and appends the container nodes in the order buses, clients, flows. On
     * an empty node they become children 0, 1 and 2. The same node is returned so the caller can
     * chain it into the model.
     */
    final DefaultMutableTreeNode setTreeNode(DefaultMutableTreeNode treeNode) {
        this.treeNode = treeNode;
        this.treeNode.add(this.busContainer.getTreeNode());
        this.treeNode.add(this.clientContainer.getTreeNode());
        this.treeNode.add(this.flowContainer.getTreeNode());
        return this.treeNode;
    }

    final DefaultMutableTreeNode getTreeNode() {
        return treeNode;
    }

    final DefaultMutableTreeNode getBusContainerTreeNode() {
        return busContainer.getTreeNode();
    }

    final DefaultMutableTreeNode getClientContainerTreeNode() {
        return clientContainer.getTreeNode();
    }

    final DefaultMutableTreeNode getFlowContainerTreeNode() {
        return flowContainer.getTreeNode();
    }

    public final String getName() {
        return app.getName();
    }

    public final App.State getState() {
        return app.getState();
    }

    /**
     * Works only if the App's server has a DeploymentConsoleServer as its event handler, which
     * that class's constructor sets. Any other handler makes this cast fail.
     */
    final DeploymentConsoleServer getServer() {
        return (DeploymentConsoleServer)app.getServer().getEventHandler();
    }

    final void load() throws Exception {
        app.load();
    }

    final void unload() throws Exception {
        app.unload();
    }

    @Override
    public final void onStateChange(App.State state) {
        view.onAppStateChange(this);
    }

    @Override
    public final void onBusUp(AppBus bus) {
        view.onAppBusUp(new DeploymentConsoleAppBus(view, bus));
    }

    @Override
    public final void onBusDown(AppBus bus) {
        // Recovers the wrapper made in onBusUp through the bus's handler instead of creating a new
        // one, so the view gets the same object it received on the up event.
        view.onAppBusDown((DeploymentConsoleAppBus)bus.getEventHandler());
    }

    @Override
    public final void onClientConnected(AppClient client) {
        view.onAppClientConnected(new DeploymentConsoleAppClient(view, client));
    }

    @Override
    public final void onClientDisconnected(AppClient client) {
        view.onAppClientDisconnected((DeploymentConsoleAppClient)client.getEventHandler());
    }

    @Override
    public final void onFlowCreated(AppFlow flow) {
        view.onAppFlowCreated(new DeploymentConsoleAppFlow(view, flow));
    }

    @Override
    public final String toString() {
        return app.getName();
    }
}

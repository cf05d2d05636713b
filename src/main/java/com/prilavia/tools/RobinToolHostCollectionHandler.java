/*
 * Tracks every host and server in a controller's host collection so that several listeners can
 * share one server's events. open registers this object with the host collection and replays the
 * hosts already present. Each host gets a HostHandler keyed by canonical host name, which replays
 * its own servers. Each server gets a ServerHandler keyed by host name and server name; it becomes
 * the server's event handler and fans every event out to its delegates. Callers look up a server's
 * handler by name and add or remove delegates on it.
 */
package com.prilavia.tools;

import com.prilavia.deploy.App;
import com.prilavia.deploy.Host;
import com.prilavia.deploy.HostCollection;
import com.prilavia.deploy.Server;
import com.prilavia.robin.Controller;
import com.prilavia.server.mon.SrvMonHeartbeatMessage;
import com.prilavia.tools.interactive.InteractiveTool;

import java.util.concurrent.ConcurrentHashMap;

final class RobinToolHostCollectionHandler implements HostCollection.EventHandler {

    final class HostHandler implements Host.EventHandler {

        private final Host host;

        public HostHandler(Host host) {
            this.host = host;
            // Registers before replaying servers. A later HostHandler with the same canonical name
            // overwrites this map entry.
            RobinToolHostCollectionHandler.this.hostHandlers.put(host.getAddress().getCanonicalHostName(), this);
            host.setEventHandler(this);
            // Servers already listed on the host go through onServerUp, so they get handlers the
            // same way later arrivals do.
            for (Server server : host.getServers()) {
                onServerUp(server);
            }
        }

        @Override
        public void onServerUp(Server server) {
            new ServerHandler(server);
        }

        @Override
        public void onServerDown(Server server) {
        }

        public void close() {
        }

    }

    final class ServerHandler implements Server.EventHandler {

        private final Server server;
        private final String serverKey;
        /**
         * Keyed by the handler itself and used as a concurrent set, so adding the same handler
         * twice keeps one entry. The weakly consistent iteration lets delegates be added or
         * removed during dispatch without a ConcurrentModificationException.
         */
        private final ConcurrentHashMap<Server.EventHandler, Server.EventHandler> delegates = new ConcurrentHashMap<>();

        ServerHandler(Server server) {
            this.server = server;
            // For example, server "s1" on host "alpha" is stored as "alpha/s1". A later handler
            // with the same key replaces this entry.
            this.serverKey = server.getHost().getAddress().getHostName() + "/" + server.getName();
            RobinToolHostCollectionHandler.this.serverHandlers.put(this.serverKey, this);
            server.setEventHandler(this);
        }

        void addDelegate(Server.EventHandler handler) {
            this.delegates.put(handler, handler);
        }
        void removeDelegate(Server.EventHandler handler) {
            this.delegates.remove(handler);
        }

        @Override
        public final void onStateChange(Server.State state) {
            for (Server.EventHandler d : this.delegates.values()) {
                d.onStateChange(state);
            }
        }

        @Override
        public final void onAppUp(App app) {
            for (Server.EventHandler d : this.delegates.values()) {
                d.onAppUp(app);
            }
        }

        @Override
        public final void onAppDown(App app) {
            for (Server.EventHandler d : this.delegates.values()) {
                d.onAppDown(app);
            }
        }

        @Override
        public final void onTraceRecord(String record) {
            for (Server.EventHandler d : this.delegates.values()) {
                d.onTraceRecord(record);
            }
        }

        @Override
        public final void onHeartbeat(SrvMonHeartbeatMessage heartbeat) {
            for (Server.EventHandler d : this.delegates.values()) {
                d.onHeartbeat(heartbeat);
            }
        }
    }

    private final Controller controller;
    private final InteractiveTool tool;
    private final ConcurrentHashMap<String, HostHandler> hostHandlers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ServerHandler> serverHandlers = new ConcurrentHashMap<>();

    public RobinToolHostCollectionHandler(InteractiveTool tool, Controller controller) {
        this.tool = tool;
        this.controller = controller;
    }

    void open() throws Exception {
        controller.getModel().getHostCollection().setEventHandler(this);
        for (Host h :controller.getModel().getHostCollection().getHosts()) {
            onHostUp(h);
        }
    }

    /**
     * Scans every handler and returns the first whose server name equals serverName, ignoring the
     * host. If one name exists on several hosts, map iteration order decides which handler is
     * returned. Returns null when nothing matches, including after close.
     */
    final ServerHandler getServerHandler(String serverName) {
        for (ServerHandler handler : this.serverHandlers.values()) {
            if (handler.server.getName().equals(serverName)) {
                return handler;
            }
        }
        return null;
    }

    void close() throws Exception {
        controller.getModel().getHostCollection().setEventHandler(null);
        this.hostHandlers.clear();
        this.serverHandlers.clear();
    }

    /**
     * If the same Host object is already handled, nothing is done, so an overlap between the
     * replay in open and an up event is harmless. A different Host object under the same canonical
     * name closes the old handler and is replaced by a new one.
     */
    public void onHostUp(Host host) {
        HostHandler handler = this.hostHandlers.get(host.getAddress().getCanonicalHostName());
        if (handler != null) {
            if (handler.host == host)
                return;
            handler.close();
        }
        new HostHandler(host);
    }

}

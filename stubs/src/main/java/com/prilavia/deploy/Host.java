// Stand-in for the maker's runtime (deploy model): a host with the servers discovered on it.
package com.prilavia.deploy;

import com.prilavia.discovery.DiscoveryCacheFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A host and its servers, one per server name; a server that went down stays listed until a
 * server of the same name is discovered again.
 */
public final class Host
{
    /**
     * Receives a host's events.
     */
    public interface EventHandler
    {
        void onServerUp(Server server);

        void onServerDown(Server server);
    }

    private final Model model;
    private final InetAddress address;
    private volatile EventHandler handler;
    private final Map<String, Server> servers = new LinkedHashMap<String, Server>();

    Host(Model model, InetAddress address)
    {
        this.model = model;
        this.address = address;
    }

    public InetAddress getAddress()
    {
        return address;
    }

    public synchronized Collection<Server> getServers()
    {
        return new ArrayList<Server>(servers.values());
    }

    public void setEventHandler(EventHandler handler)
    {
        this.handler = handler;
    }

    public EventHandler getEventHandler()
    {
        return handler;
    }

    Model getModel()
    {
        return model;
    }

    synchronized Server getServer(String name)
    {
        return servers.get(name);
    }

    /**
     * Takes note of a server's discovery entry: a new server (or a new process of a known name)
     * comes up and is connected; an unreachable one is tried again.
     */
    synchronized void discovered(DiscoveryCacheFactory.Entry entry)
    {
        final Server known = servers.get(entry.name);
        if (known != null && known.getPid() == entry.pid) {
            if (known.getState() == Server.State.Inert) {
                known.connect();
            }
            return;
        }
        if (known != null) {
            if (known.getState() == Server.State.Init || known.getState() == Server.State.Inert) {
                serverDown(known);
            }
            known.close();
        }
        final Server server = new Server(this, entry.name, entry.port, entry.pid);
        servers.put(entry.name, server);
        model.post(() -> {
            final EventHandler h = handler;
            if (h != null) h.onServerUp(server);
        });
        server.connect();
    }

    void serverDown(final Server server)
    {
        model.post(() -> {
            final EventHandler h = handler;
            if (h != null) h.onServerDown(server);
        });
    }

    synchronized void close()
    {
        for (Server server : servers.values()) {
            server.close();
        }
    }
}

// Stand-in for the maker's runtime (deploy model): the hosts on which servers were discovered.
package com.prilavia.deploy;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The hosts of a model, by address.
 */
public final class HostCollection
{
    /**
     * Receives the collection's events.
     */
    public interface EventHandler
    {
        void onHostUp(Host host);
    }

    private final Model model;
    private volatile EventHandler handler;
    private final Map<String, Host> hosts = new LinkedHashMap<String, Host>();

    HostCollection(Model model)
    {
        this.model = model;
    }

    /**
     * Sets the one handler kept; null removes it.
     */
    public void setEventHandler(EventHandler handler)
    {
        this.handler = handler;
    }

    public synchronized Collection<Host> getHosts()
    {
        return new ArrayList<Host>(hosts.values());
    }

    /**
     * @return the host with this address, added (and reported up) if it is new.
     */
    synchronized Host getHost(InetAddress address)
    {
        Host host = hosts.get(address.getHostAddress());
        if (host == null) {
            final Host newHost = new Host(model, address);
            hosts.put(address.getHostAddress(), newHost);
            model.post(() -> {
                final EventHandler h = handler;
                if (h != null) h.onHostUp(newHost);
            });
            host = newHost;
        }
        return host;
    }

    synchronized void close()
    {
        for (Host host : hosts.values()) {
            host.close();
        }
    }
}

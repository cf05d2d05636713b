// Stand-in for the maker's runtime (deploy model): the servers found through discovery, followed over their admin links.
package com.prilavia.deploy;

import com.prilavia.discovery.DiscoveryCacheFactory;
import com.prilavia.trace.Tracer;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A deployment model. Once open it reads the discovery folder every few hundred milliseconds,
 * keeps the hosts and servers found there, connects to each server and follows it. All event
 * handler callbacks are made in order on one thread of the model's.
 */
public final class Model
{
    private static final long POLL_INTERVAL_MS = 300;

    private final String name;
    private final File discoveryFolder;
    private final Tracer tracer;
    private final HostCollection hostCollection = new HostCollection(this);
    private final BlockingQueue<Runnable> events = new LinkedBlockingQueue<Runnable>();
    private Thread poller;
    private Thread dispatcher;
    private volatile boolean closed;

    /**
     * @param discoveryDescriptor the discovery folder; null for the setting nv.discovery.descriptor, else the default.
     */
    public Model(String name, String discoveryDescriptor, Tracer tracer) throws Exception
    {
        this.name = name;
        this.discoveryFolder = DiscoveryCacheFactory.getFolder(discoveryDescriptor);
        this.tracer = tracer;
    }

    public Model(String name, Tracer tracer) throws Exception
    {
        this(name, null, tracer);
    }

    /**
     * Starts watching discovery.
     */
    public synchronized void open()
    {
        if (poller != null || closed) {
            return;
        }
        trace("model '" + name + "' watching discovery folder '" + discoveryFolder + "'", Tracer.Level.INFO);
        dispatcher = new Thread(this::dispatch, "Model-" + name + "-events");
        dispatcher.setDaemon(true);
        dispatcher.start();
        poller = new Thread(this::poll, "Model-" + name + "-discovery");
        poller.setDaemon(true);
        poller.start();
    }

    /**
     * Stops watching, closes every server link and ends the model's threads.
     */
    public void close()
    {
        final Thread p;
        final Thread d;
        synchronized (this) {
            closed = true;
            p = poller;
            d = dispatcher;
        }
        if (p != null) {
            p.interrupt();
            join(p);
        }
        hostCollection.close();
        if (d != null && d != Thread.currentThread()) {
            d.interrupt();
            join(d);
        }
    }

    /**
     * @return the server of that name (an open one if there are several), or null.
     */
    public Server getServer(String serverName)
    {
        Server found = null;
        for (Host host : hostCollection.getHosts()) {
            final Server server = host.getServer(serverName);
            if (server != null && (found == null || server.getState() == Server.State.Open)) {
                found = server;
            }
        }
        return found;
    }

    public HostCollection getHostCollection()
    {
        return hostCollection;
    }

    boolean isClosed()
    {
        return closed;
    }

    /**
     * Queues a callback; callbacks run in the order queued.
     */
    void post(Runnable event)
    {
        if (!closed) {
            events.add(event);
        }
    }

    void trace(String message, Tracer.Level level)
    {
        if (tracer != null) {
            tracer.log(message, level);
        }
    }

    private void poll()
    {
        while (!closed) {
            for (DiscoveryCacheFactory.Entry entry : DiscoveryCacheFactory.list(discoveryFolder)) {
                try {
                    hostCollection.getHost(InetAddress.getByName(entry.host)).discovered(entry);
                }
                catch (UnknownHostException e) {
                    trace("xvm '" + entry.name + "' names unknown host '" + entry.host + "'", Tracer.Level.WARNING);
                }
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    private void dispatch()
    {
        while (!closed) {
            final Runnable event;
            try {
                event = events.take();
            }
            catch (InterruptedException e) {
                return;
            }
            try {
                event.run();
            }
            catch (RuntimeException | Error e) {
                trace("event handler failed [" + e + "]", Tracer.Level.WARNING);
            }
        }
    }

    private static void join(Thread thread)
    {
        try {
            thread.join(2000);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

// Stand-in for the maker's runtime (deploy model): an XVM found through discovery, and the admin link to it.
package com.prilavia.deploy;

import com.prilavia.admin.client.AdminClient;
import com.prilavia.server.mon.SrvMonHeartbeatMessage;
import com.prilavia.trace.Tracer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A server (XVM). Once connected it follows the server's status, heartbeat and trace events over
 * its admin link; when the link drops it goes to Closed (the server said it was stopping, or the
 * model closed) or Failed.
 */
public final class Server
{
    public enum State
    {
        Init, Inert, Failed, Open, Closed
    }

    /**
     * Receives a server's events.
     */
    public interface EventHandler
    {
        void onStateChange(Server.State state);

        void onAppUp(App app);

        void onAppDown(App app);

        void onTraceRecord(String record);

        void onHeartbeat(SrvMonHeartbeatMessage heartbeat);
    }

    private final Host host;
    private final String name;
    private final int port;
    private final long pid;
    private volatile State state = State.Init;
    private volatile EventHandler handler;
    private volatile AdminClient client;
    private volatile boolean closing;
    private final Map<String, App> apps = new LinkedHashMap<String, App>();

    Server(Host host, String name, int port, long pid)
    {
        this.host = host;
        this.name = name;
        this.port = port;
        this.pid = pid;
    }

    public String getName()
    {
        return name;
    }

    public State getState()
    {
        return state;
    }

    public Host getHost()
    {
        return host;
    }

    public void setEventHandler(EventHandler handler)
    {
        this.handler = handler;
    }

    public EventHandler getEventHandler()
    {
        return handler;
    }

    /**
     * @return the admin link, or null unless the server is Open.
     */
    public AdminClient getClient()
    {
        return state == State.Open ? client : null;
    }

    public synchronized Collection<App> getApps()
    {
        return new ArrayList<App>(apps.values());
    }

    public synchronized App getApp(String appName)
    {
        return apps.get(appName);
    }

    /**
     * Stops the server's apps and ends the server.
     */
    public void stop() throws Exception
    {
        openClient().sendServerCommand("stop", true, -1);
    }

    /**
     * Stops and unloads the server's apps, reads its configuration again and loads them again.
     */
    public void restart() throws Exception
    {
        openClient().sendServerCommand("restart", true, -1);
    }

    /**
     * Ends the server process at once.
     */
    public void kill() throws Exception
    {
        openClient().sendServerCommand("kill", false, -1);
    }

    /**
     * Has the server send its trace lines; they arrive through onTraceRecord.
     */
    public void startTraceWatch() throws Exception
    {
        openClient().sendServerCommand("trace_start", true, -1);
    }

    public void stopTraceWatch() throws Exception
    {
        openClient().sendServerCommand("trace_stop", true, -1);
    }

    long getPid()
    {
        return pid;
    }

    AdminClient openClient() throws Exception
    {
        final AdminClient c = getClient();
        if (c == null) {
            throw new Exception("xvm '" + name + "' is not open (" + state + ")");
        }
        return c;
    }

    private Model model()
    {
        return host.getModel();
    }

    private void setState(final State newState)
    {
        if (newState != state) {
            state = newState;
            model().post(() -> {
                final EventHandler h = handler;
                if (h != null) h.onStateChange(newState);
            });
        }
    }

    /**
     * Connects to the server's admin port and asks it for its events; Inert if it cannot be reached.
     */
    void connect()
    {
        try {
            client = new AdminClient(port, new AdminClient.Listener() {
                @Override
                public void onEvent(char kind, String payload)
                {
                    Server.this.onEvent(kind, payload);
                }

                @Override
                public void onClose()
                {
                    down();
                }
            });
        }
        catch (IOException e) {
            model().trace("unable to connect to xvm '" + name + "' on port " + port + " [" + e.getMessage() + "]", Tracer.Level.VERBOSE);
            setState(State.Inert);
            return;
        }
        setState(State.Open);
        try {
            client.sendServerCommand("watch", false, -1);
        }
        catch (Exception e) {
            // the link dropped; onClose reports it
        }
    }

    /**
     * Closes the link; the server goes to Closed.
     */
    void close()
    {
        closing = true;
        final AdminClient c = client;
        if (c != null) {
            c.close();
        }
    }

    private void onEvent(char kind, final String payload)
    {
        switch (kind) {
            case 'S':
                update(payload);
                break;
            case 'H':
                final SrvMonHeartbeatMessage heartbeat = decodeHeartbeat(payload);
                if (heartbeat != null) {
                    model().post(() -> {
                        final EventHandler h = handler;
                        if (h != null) h.onHeartbeat(heartbeat);
                    });
                }
                break;
            case 'T':
                model().post(() -> {
                    final EventHandler h = handler;
                    if (h != null) h.onTraceRecord(payload + "\n");
                });
                break;
            case 'C':
                closing = true;
                break;
            default:
                break;
        }
    }

    private SrvMonHeartbeatMessage decodeHeartbeat(String payload)
    {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(payload)))) {
            return (SrvMonHeartbeatMessage)in.readObject();
        }
        catch (IOException | ClassNotFoundException | RuntimeException e) {
            model().trace("unreadable heartbeat from xvm '" + name + "' [" + e + "]", Tracer.Level.WARNING);
            return null;
        }
    }

    /**
     * Brings the apps in line with a status report: lines "app &lt;app&gt; &lt;state&gt;",
     * "bus &lt;app&gt; &lt;bus&gt; &lt;state&gt;", "channel &lt;app&gt; &lt;bus&gt; &lt;channel&gt;",
     * "client &lt;app&gt; &lt;client&gt;" and "flow &lt;app&gt; &lt;id&gt;".
     */
    private synchronized void update(String report)
    {
        final Map<String, App.Status> statuses = new LinkedHashMap<String, App.Status>();
        for (String line : report.split("\n")) {
            final String[] w = line.split(" ");
            if (w[0].equals("app")) {
                final App.Status status = new App.Status();
                status.state = App.State.valueOf(w[2]);
                statuses.put(w[1], status);
                continue;
            }
            final App.Status status = w.length > 2 ? statuses.get(w[1]) : null;
            if (status == null) {
                continue;
            }
            if (w[0].equals("bus")) {
                status.busStates.put(w[2], AppBus.State.valueOf(w[3]));
                status.busChannels.put(w[2], new ArrayList<String>());
            }
            else if (w[0].equals("channel")) {
                status.busChannels.get(w[2]).add(w[3]);
            }
            else if (w[0].equals("client")) {
                status.clients.add(w[2]);
            }
            else if (w[0].equals("flow")) {
                status.flows.add(Integer.valueOf(w[2]));
            }
        }
        for (final App app : new ArrayList<App>(apps.values())) {
            if (!statuses.containsKey(app.getName())) {
                apps.remove(app.getName());
                appDown(app);
            }
        }
        for (Map.Entry<String, App.Status> entry : statuses.entrySet()) {
            App app = apps.get(entry.getKey());
            if (app == null) {
                final App newApp = new App(this, entry.getKey(), entry.getValue().state);
                apps.put(entry.getKey(), newApp);
                model().post(() -> {
                    final EventHandler h = handler;
                    if (h != null) h.onAppUp(newApp);
                });
                app = newApp;
            }
            app.update(entry.getValue());
        }
    }

    private void appDown(final App app)
    {
        model().post(() -> {
            final EventHandler h = handler;
            if (h != null) h.onAppDown(app);
        });
    }

    /**
     * The link dropped: Closed or Failed, the apps go down, and the host reports the server down.
     */
    private void down()
    {
        synchronized (this) {
            setState(closing || model().isClosed() ? State.Closed : State.Failed);
            for (App app : apps.values()) {
                appDown(app);
            }
            apps.clear();
        }
        host.serverDown(this);
    }
}

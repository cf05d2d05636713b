// Stand-in for the maker's runtime (deploy model): an app hosted by an XVM.
package com.prilavia.deploy;

import com.prilavia.server.mon.cnc.ISrvMonCommandDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An app of a server, with its buses, clients and flows as the server last reported them.
 */
public final class App
{
    public enum State
    {
        Unloaded, Loaded, Started, Active, Stopped, Initialized
    }

    /**
     * Receives an app's events.
     */
    public interface EventHandler
    {
        void onStateChange(App.State state);

        void onBusUp(AppBus bus);

        void onBusDown(AppBus bus);

        void onClientConnected(AppClient client);

        void onClientDisconnected(AppClient client);

        void onFlowCreated(AppFlow flow);
    }

    /**
     * How long invokeCommand waits for a reply.
     */
    static final int COMMAND_TIMEOUT_MS = 30000;

    /**
     * An app as one status report of its server describes it.
     */
    static final class Status
    {
        State state;
        final Map<String, AppBus.State> busStates = new LinkedHashMap<String, AppBus.State>();
        final Map<String, List<String>> busChannels = new LinkedHashMap<String, List<String>>();
        final List<String> clients = new ArrayList<String>();
        final List<Integer> flows = new ArrayList<Integer>();
    }

    private final Server server;
    private final String name;
    private volatile State state;
    private volatile EventHandler handler;
    private final Map<String, AppBus> buses = new LinkedHashMap<String, AppBus>();
    private final Map<String, AppClient> clients = new LinkedHashMap<String, AppClient>();
    private final Map<Integer, AppFlow> flows = new LinkedHashMap<Integer, AppFlow>();

    App(Server server, String name, State state)
    {
        this.server = server;
        this.name = name;
        this.state = state;
    }

    public String getName()
    {
        return name;
    }

    public State getState()
    {
        return state;
    }

    public Server getServer()
    {
        return server;
    }

    public void setEventHandler(EventHandler handler)
    {
        this.handler = handler;
    }

    public EventHandler getEventHandler()
    {
        return handler;
    }

    public synchronized Collection<AppBus> getBuses()
    {
        return new ArrayList<AppBus>(buses.values());
    }

    public synchronized Collection<AppClient> getClients()
    {
        return new ArrayList<AppClient>(clients.values());
    }

    public synchronized Collection<AppFlow> getFlows()
    {
        return new ArrayList<AppFlow>(flows.values());
    }

    /**
     * Has the server load the app.
     */
    public void load() throws Exception
    {
        server.openClient().sendServerCommand("app_load " + name, true, -1);
    }

    /**
     * Has the server unload the app (stopping it first if it is started).
     */
    public void unload() throws Exception
    {
        server.openClient().sendServerCommand("app_unload " + name, true, -1);
    }

    /**
     * @return the app's commands, as the server lists them.
     */
    public ISrvMonCommandDescription[] getCommands() throws Exception
    {
        final String reply = server.openClient().sendServerCommand("app_commands " + name, true, COMMAND_TIMEOUT_MS);
        final List<ISrvMonCommandDescription> commands = new ArrayList<ISrvMonCommandDescription>();
        for (String line : reply.split("\n")) {
            if (!line.isEmpty()) {
                final String[] words = line.split(" ");
                commands.add(new CommandDescription(words[0], Arrays.copyOfRange(words, 1, words.length)));
            }
        }
        return commands.toArray(new ISrvMonCommandDescription[commands.size()]);
    }

    /**
     * Invokes one of the app's commands.
     *
     * @param line the command's name and its arguments, separated by spaces; quoted text is one argument.
     * @return the command's return value as text, empty when it returned nothing.
     */
    public Object invokeCommand(String line) throws Exception
    {
        return server.openClient().sendServerCommand("app_cmd " + name + " " + line, true, COMMAND_TIMEOUT_MS);
    }

    private Model model()
    {
        return server.getHost().getModel();
    }

    void setState(final State newState)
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
     * Brings the app's state, buses, clients and flows in line with a status report.
     */
    synchronized void update(Status status)
    {
        setState(status.state);
        for (final AppBus bus : new ArrayList<AppBus>(buses.values())) {
            if (!status.busStates.containsKey(bus.getName())) {
                buses.remove(bus.getName());
                bus.update(Collections.<String>emptyList());
                model().post(() -> {
                    final EventHandler h = handler;
                    if (h != null) h.onBusDown(bus);
                });
            }
        }
        for (Map.Entry<String, AppBus.State> entry : status.busStates.entrySet()) {
            AppBus bus = buses.get(entry.getKey());
            if (bus == null) {
                final AppBus newBus = new AppBus(this, entry.getKey(), entry.getValue());
                buses.put(entry.getKey(), newBus);
                model().post(() -> {
                    final EventHandler h = handler;
                    if (h != null) h.onBusUp(newBus);
                });
                bus = newBus;
            }
            else {
                bus.setState(entry.getValue());
            }
            bus.update(status.busChannels.get(entry.getKey()));
        }
        for (final AppClient client : new ArrayList<AppClient>(clients.values())) {
            if (!status.clients.contains(client.getName())) {
                clients.remove(client.getName());
                model().post(() -> {
                    final EventHandler h = handler;
                    if (h != null) h.onClientDisconnected(client);
                });
            }
        }
        for (String clientName : status.clients) {
            if (!clients.containsKey(clientName)) {
                final AppClient client = new AppClient(this, clientName);
                clients.put(clientName, client);
                model().post(() -> {
                    final EventHandler h = handler;
                    if (h != null) h.onClientConnected(client);
                });
            }
        }
        // flows that end are dropped; there is no event for that
        flows.keySet().retainAll(status.flows);
        for (Integer id : status.flows) {
            if (!flows.containsKey(id)) {
                final AppFlow flow = new AppFlow(this, id);
                flows.put(id, flow);
                model().post(() -> {
                    final EventHandler h = handler;
                    if (h != null) h.onFlowCreated(flow);
                });
            }
        }
    }

    /**
     * A command as the server lists it: its name and parameter types; app commands have no aliases.
     */
    private static final class CommandDescription implements ISrvMonCommandDescription
    {
        private final String name;
        private final String[] parameterTypes;

        CommandDescription(String name, String[] parameterTypes)
        {
            this.name = name;
            this.parameterTypes = parameterTypes;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public List<String> getAliasesEmptyIfNull()
        {
            return Collections.emptyList();
        }

        @Override
        public String[] getParameterTypes()
        {
            return parameterTypes;
        }
    }
}

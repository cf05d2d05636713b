// Stand-in for the maker's runtime (deploy model): a bus an app connected to, with its channels.
package com.prilavia.deploy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bus connection of an app.
 */
public final class AppBus
{
    public enum State
    {
        Created, Opening, Opened, Failed
    }

    /**
     * Receives a bus's events.
     */
    public interface EventHandler
    {
        void onStateChange(AppBus.State state);

        void onChannelOpened(AppChannel channel);

        void onChannelClosed(AppChannel channel);
    }

    private final App app;
    private final String name;
    private volatile State state;
    private volatile EventHandler handler;
    private final Map<String, AppChannel> channels = new LinkedHashMap<String, AppChannel>();

    AppBus(App app, String name, State state)
    {
        this.app = app;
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

    public App getApp()
    {
        return app;
    }

    public Collection<AppChannel> getChannels()
    {
        synchronized (channels) {
            return new ArrayList<AppChannel>(channels.values());
        }
    }

    public void setEventHandler(EventHandler handler)
    {
        this.handler = handler;
    }

    public EventHandler getEventHandler()
    {
        return handler;
    }

    private Model model()
    {
        return app.getServer().getHost().getModel();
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
     * Opens the named channels that are new and closes those not named.
     */
    void update(Collection<String> names)
    {
        synchronized (channels) {
            for (final AppChannel channel : new ArrayList<AppChannel>(channels.values())) {
                if (!names.contains(channel.getName())) {
                    channels.remove(channel.getName());
                    model().post(() -> {
                        final EventHandler h = handler;
                        if (h != null) h.onChannelClosed(channel);
                    });
                }
            }
            for (String name : names) {
                if (!channels.containsKey(name)) {
                    final AppChannel channel = new AppChannel(this, name);
                    channels.put(name, channel);
                    model().post(() -> {
                        final EventHandler h = handler;
                        if (h != null) h.onChannelOpened(channel);
                    });
                }
            }
        }
    }
}

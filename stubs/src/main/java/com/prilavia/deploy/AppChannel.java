// Stand-in for the maker's runtime (deploy model): a channel opened on an app's bus.
package com.prilavia.deploy;

/**
 * A channel of a bus.
 */
public final class AppChannel
{
    /**
     * Receives a channel's events; a channel has none of its own.
     */
    public interface EventHandler
    {
    }

    private final AppBus bus;
    private final String name;
    private volatile EventHandler handler;

    AppChannel(AppBus bus, String name)
    {
        this.bus = bus;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public AppBus getBus()
    {
        return bus;
    }

    public void setEventHandler(EventHandler handler)
    {
        this.handler = handler;
    }

    public EventHandler getEventHandler()
    {
        return handler;
    }
}

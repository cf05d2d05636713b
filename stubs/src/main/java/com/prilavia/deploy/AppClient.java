// Stand-in for the maker's runtime (deploy model): an admin connection that has sent an app a command.
package com.prilavia.deploy;

/**
 * A client of an app: an admin connection that has sent it a command, until that connection closes.
 */
public final class AppClient
{
    /**
     * Receives a client's events; a client has none of its own.
     */
    public interface EventHandler
    {
    }

    private final App app;
    private final String name;
    private volatile EventHandler handler;

    AppClient(App app, String name)
    {
        this.app = app;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public App getApp()
    {
        return app;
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

// Stand-in for the maker's runtime (deploy model): a flow an app opened.
package com.prilavia.deploy;

/**
 * A flow of an app, known by its id.
 */
public final class AppFlow
{
    /**
     * Receives a flow's events; a flow has none of its own.
     */
    public interface EventHandler
    {
    }

    private final App app;
    private final int id;
    private volatile EventHandler handler;

    AppFlow(App app, int id)
    {
        this.app = app;
        this.id = id;
    }

    public int getId()
    {
        return id;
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

// Stand-in for the maker's runtime (server monitoring): one app's figures in a heartbeat.
package com.prilavia.server.mon;

import java.io.Serializable;

/**
 * An app's statistics: how many commands the server dispatched to it, and how many of them failed.
 */
public final class SrvMonAppStats implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String appName;
    private final long commandsDispatched;
    private final long commandsFailed;

    public SrvMonAppStats(String appName, long commandsDispatched, long commandsFailed)
    {
        this.appName = appName;
        this.commandsDispatched = commandsDispatched;
        this.commandsFailed = commandsFailed;
    }

    public String getAppName()
    {
        return appName;
    }

    public long getCommandsDispatched()
    {
        return commandsDispatched;
    }

    public long getCommandsFailed()
    {
        return commandsFailed;
    }
}

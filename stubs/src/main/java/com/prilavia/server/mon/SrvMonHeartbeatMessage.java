// Stand-in for the maker's runtime (server monitoring): the heartbeat an XVM sends with the figures it measured.
package com.prilavia.server.mon;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * A server heartbeat: when and by whom it was collected, the JVM's system, thread and memory pool
 * figures, and the apps' states and statistics.
 */
public final class SrvMonHeartbeatMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * JVM-wide figures.
     */
    public static final class SysStats implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final int availableProcessors;
        public final double systemLoadAverage;
        public final long uptimeMillis;
        public final long heapUsed;
        public final long heapCommitted;
        public final long heapMax;
        public final long nonHeapUsed;
        public final long nonHeapCommitted;
        public final int threadCount;
        public final int peakThreadCount;
        public final int daemonThreadCount;
        public final ThreadStats[] threads;

        public SysStats(int availableProcessors, double systemLoadAverage, long uptimeMillis, long heapUsed, long heapCommitted, long heapMax, long nonHeapUsed, long nonHeapCommitted, int threadCount, int peakThreadCount, int daemonThreadCount, ThreadStats[] threads)
        {
            this.availableProcessors = availableProcessors;
            this.systemLoadAverage = systemLoadAverage;
            this.uptimeMillis = uptimeMillis;
            this.heapUsed = heapUsed;
            this.heapCommitted = heapCommitted;
            this.heapMax = heapMax;
            this.nonHeapUsed = nonHeapUsed;
            this.nonHeapCommitted = nonHeapCommitted;
            this.threadCount = threadCount;
            this.peakThreadCount = peakThreadCount;
            this.daemonThreadCount = daemonThreadCount;
            this.threads = threads;
        }
    }

    /**
     * One thread's figures; CPU times are in nanoseconds, -1 when the JVM does not measure them.
     */
    public static final class ThreadStats implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final long id;
        public final String name;
        public final String state;
        public final long cpuTime;
        public final long userTime;

        public ThreadStats(long id, String name, String state, long cpuTime, long userTime)
        {
            this.id = id;
            this.name = name;
            this.state = state;
            this.cpuTime = cpuTime;
            this.userTime = userTime;
        }
    }

    /**
     * One JVM memory pool's figures; max is -1 when undefined.
     */
    public static final class PoolStats implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final String name;
        public final String type;
        public final long used;
        public final long committed;
        public final long max;
        public final long peakUsed;

        public PoolStats(String name, String type, long used, long committed, long max, long peakUsed)
        {
            this.name = name;
            this.type = type;
            this.used = used;
            this.committed = committed;
            this.max = max;
            this.peakUsed = peakUsed;
        }
    }

    /**
     * An app hosted by the server and its state.
     */
    public static final class AppInfo implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final String name;
        public final String state;

        public AppInfo(String name, String state)
        {
            this.name = name;
            this.state = state;
        }
    }

    private final long collectionStartWallTime;
    private final long collectionStartTime;
    private final long collectionEndTime;
    private final String serverName;
    private final long serverPid;
    private final SysStats sysStats;
    private final List<PoolStats> poolStats;
    private final AppInfo[] appsInfo;
    private final SrvMonAppStats[] appsStats;

    /**
     * @param collectionStartWallTime wall clock time in milliseconds when collection started.
     * @param collectionStartTime     System.nanoTime() when collection started.
     * @param collectionEndTime       System.nanoTime() when collection ended.
     */
    public SrvMonHeartbeatMessage(long collectionStartWallTime, long collectionStartTime, long collectionEndTime, String serverName, long serverPid, SysStats sysStats, List<PoolStats> poolStats, AppInfo[] appsInfo, SrvMonAppStats[] appsStats)
    {
        this.collectionStartWallTime = collectionStartWallTime;
        this.collectionStartTime = collectionStartTime;
        this.collectionEndTime = collectionEndTime;
        this.serverName = serverName;
        this.serverPid = serverPid;
        this.sysStats = sysStats;
        this.poolStats = poolStats;
        this.appsInfo = appsInfo;
        this.appsStats = appsStats;
    }

    public long getCollectionStartWallTime()
    {
        return collectionStartWallTime;
    }

    public long getCollectionStartTime()
    {
        return collectionStartTime;
    }

    public long getCollectionEndTime()
    {
        return collectionEndTime;
    }

    public String getServerName()
    {
        return serverName;
    }

    public long getServerPid()
    {
        return serverPid;
    }

    public SysStats getSysStats()
    {
        return sysStats;
    }

    public Iterator<PoolStats> getPoolStatsIterator()
    {
        return poolStats.iterator();
    }

    public AppInfo[] getAppsInfo()
    {
        return appsInfo;
    }

    public SrvMonAppStats[] getAppsStats()
    {
        return appsStats;
    }
}

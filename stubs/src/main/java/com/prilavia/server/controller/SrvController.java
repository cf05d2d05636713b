// Stand-in for the maker's runtime (XVM server): the server process, its admin port, discovery entry and heartbeat.
package com.prilavia.server.controller;

import com.prilavia.admin.client.AdminClient;
import com.prilavia.ci.XRuntime;
import com.prilavia.ddl.DdlXMLParser;
import com.prilavia.ddl.jaxb.Model;
import com.prilavia.discovery.DiscoveryCacheFactory;
import com.prilavia.server.mon.SrvMonAppStats;
import com.prilavia.server.mon.SrvMonHeartbeatMessage;
import com.prilavia.trace.Tracer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The XVM server: {@code SrvController <xvmName>}, run in the XVM's run directory.
 * <p>
 * It sets the system properties of conf/xvm.env ({@code set.KEY=VALUE} lines), reads
 * conf/config.xcs, hosts the built-in app {@code admin} and the apps configured for its name
 * (loaded, not started), listens on a loopback port the system picks, and writes its discovery
 * file. Each admin connection sends request lines {@code <id> <command>} and gets reply lines
 * (see {@link AdminClient}). Commands: {@code watch} (push status, heartbeat and closing events to
 * this connection), {@code status}, {@code app_list}, {@code app_ping <app>},
 * {@code app_start <app> [<nowait>]}, {@code app_stop <app>}, {@code app_load <app>},
 * {@code app_unload <app>}, {@code app_commands <app>}, {@code app_cmd <app> <command> <args..>},
 * {@code trace_start}, {@code trace_stop}, {@code stop}, {@code restart} and {@code kill}.
 */
public final class SrvController
{
    private static final long HEARTBEAT_INTERVAL_MS = 2000;

    private static volatile SrvController current;

    private final String name;
    private final long pid = ProcessHandle.current().pid();
    private final Tracer tracer;
    private final Map<String, SrvApp> apps = new LinkedHashMap<String, SrvApp>();
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    private File discoveryFile;

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1) {
            System.err.println("usage: SrvController <xvmName>");
            System.exit(2);
        }
        System.setOut(new PrintStream(new TraceOutputStream(System.out), true));
        System.setErr(new PrintStream(new TraceOutputStream(System.err), true));
        readEnv(new File("conf", "xvm.env"));
        new SrvController(args[0]).run();
    }

    private SrvController(String name)
    {
        this.name = name;
        this.tracer = new Tracer("nv.server", Tracer.Level.valueOf(XRuntime.getValue("nv.server.trace", "info").trim().toUpperCase()));
    }

    private static void readEnv(File file) throws IOException
    {
        if (!file.isFile()) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                final int eq = line.indexOf('=');
                if (line.startsWith("set.") && eq > 4) {
                    System.setProperty(line.substring(4, eq), line.substring(eq + 1));
                }
            }
        }
    }

    private void run() throws Exception
    {
        current = this;
        synchronized (this) {
            apps.put("admin", new SrvApp("admin", new AdminApp(this)));
            configure();
        }
        final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        discoveryFile = DiscoveryCacheFactory.register(DiscoveryCacheFactory.getFolder(null), name, hostAddress(), serverSocket.getLocalPort(), pid);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> DiscoveryCacheFactory.unregister(discoveryFile, pid)));
        final Thread heartbeat = new Thread(new StatsRunner(this), "xvm-heartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();
        trace("xvm '" + name + "' started (pid " + pid + ", admin port " + serverSocket.getLocalPort() + ", discovery " + discoveryFile + ")", Tracer.Level.INFO);
        while (true) {
            new Connection(serverSocket.accept()).start();
        }
    }

    /**
     * Reads conf/config.xcs and adds the apps configured for this server, loading each.
     */
    private void configure() throws Exception
    {
        final File xcs = new File("conf", DdlXMLParser.XCS_FILE_NAME);
        if (!xcs.isFile()) {
            throw new Exception("no configuration '" + xcs.getAbsolutePath() + "'");
        }
        Model.Servers.Server server = null;
        for (Model.Servers.Server candidate : DdlXMLParser.fromXcs(xcs).getServers().getServer()) {
            if (name.equals(candidate.getName())) {
                server = candidate;
            }
        }
        if (server == null) {
            throw new Exception("xvm '" + name + "' is not in '" + xcs.getAbsolutePath() + "'");
        }
        for (Model.Servers.Server.Apps.App config : server.getApps().getApp()) {
            final SrvApp app = new SrvApp(config);
            apps.put(app.name, app);
            try {
                app.load();
                trace("app '" + app.name + "' loaded", Tracer.Level.INFO);
            }
            catch (Exception e) {
                trace(e.getMessage(), Tracer.Level.SEVERE);
            }
        }
    }

    private static String hostAddress()
    {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (IOException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    private void trace(String message, Tracer.Level level)
    {
        tracer.log("[" + name + "] " + message, level);
    }

    private SrvApp app(String appName) throws Exception
    {
        final SrvApp app = apps.get(appName);
        if (app == null) {
            throw new Exception("xvm '" + name + "' has no app '" + appName + "'");
        }
        return app;
    }

    private synchronized String status()
    {
        final StringBuilder sb = new StringBuilder();
        for (SrvApp app : apps.values()) {
            app.status(sb);
        }
        return sb.toString();
    }

    /**
     * Sends the status report to the watching connections; called under the lock after each change.
     */
    private synchronized void publishStatus()
    {
        final String line = "E S " + AdminClient.escape(status());
        for (Connection connection : connections) {
            if (connection.watching) {
                connection.send(line);
            }
        }
    }

    /**
     * Runs one admin command.
     *
     * @return the reply text.
     */
    private String execute(Connection connection, String command) throws Exception
    {
        final String[] words = command.trim().split("\\s+", 3);
        final String arg1 = words.length > 1 ? words[1] : null;
        switch (words[0]) {
            case "watch":
                connection.watching = true;
                connection.send("E S " + AdminClient.escape(status()));
                return "";
            case "status":
                return status();
            case "app_list":
                synchronized (this) {
                    return String.join(",", apps.keySet());
                }
            case "app_ping":
                synchronized (this) {
                    app(arg1).startedInstance();
                }
                return "";
            case "app_start":
                if (words.length > 2 && Boolean.parseBoolean(words[2].trim())) {
                    app(arg1);
                    new Thread(() -> {
                        try {
                            appStart(arg1);
                        }
                        catch (Exception e) {
                            trace(e.getMessage(), Tracer.Level.SEVERE);
                        }
                    }, "xvm-app-start-" + arg1).start();
                }
                else {
                    appStart(arg1);
                }
                return "";
            case "app_stop":
                synchronized (this) {
                    app(arg1).stop();
                    trace("app '" + arg1 + "' stopped", Tracer.Level.INFO);
                    publishStatus();
                }
                return "";
            case "app_load":
                synchronized (this) {
                    app(arg1).load();
                    trace("app '" + arg1 + "' loaded", Tracer.Level.INFO);
                    publishStatus();
                }
                return "";
            case "app_unload":
                synchronized (this) {
                    app(arg1).unload();
                    trace("app '" + arg1 + "' unloaded", Tracer.Level.INFO);
                    publishStatus();
                }
                return "";
            case "app_commands":
                synchronized (this) {
                    return app(arg1).commands();
                }
            case "app_cmd":
                return appCommand(connection, arg1, words.length > 2 ? words[2] : "");
            case "trace_start":
                connection.tracing = true;
                return "";
            case "trace_stop":
                connection.tracing = false;
                return "";
            case "restart":
                restart();
                return "";
            case "kill":
                trace("xvm '" + name + "' killed", Tracer.Level.INFO);
                DiscoveryCacheFactory.unregister(discoveryFile, pid);
                Runtime.getRuntime().halt(1);
                return "";
            default:
                throw new Exception("unknown command '" + words[0] + "'");
        }
    }

    private synchronized void appStart(String appName) throws Exception
    {
        app(appName).start();
        trace("app '" + appName + "' started", Tracer.Level.INFO);
        publishStatus();
    }

    private String appCommand(Connection connection, String appName, String line) throws Exception
    {
        final SrvApp app;
        final Object target;
        synchronized (this) {
            app = app(appName);
            target = app.startedInstance();
            if (app.clients.add(connection.clientName)) {
                publishStatus();
            }
        }
        return app.invoke(target, line);
    }

    /**
     * Stops and unloads the configured apps, reads the configuration again and loads its apps.
     */
    private synchronized void restart() throws Exception
    {
        trace("xvm '" + name + "' restarting", Tracer.Level.INFO);
        for (SrvApp app : new ArrayList<SrvApp>(apps.values())) {
            if (!app.name.equals("admin")) {
                app.unload();
                apps.remove(app.name);
            }
        }
        publishStatus();
        configure();
        publishStatus();
    }

    /**
     * Stops the apps, tells the watchers the server is closing, and ends the process.
     */
    private void shutdown()
    {
        synchronized (this) {
            trace("xvm '" + name + "' stopping", Tracer.Level.INFO);
            for (SrvApp app : apps.values()) {
                if (!app.name.equals("admin")) {
                    try {
                        app.stop();
                    }
                    catch (Exception e) {
                        trace(e.getMessage(), Tracer.Level.WARNING);
                    }
                }
            }
            publishStatus();
            for (Connection connection : connections) {
                if (connection.watching) {
                    connection.send("E C closing");
                }
            }
        }
        System.exit(0);
    }

    /**
     * Sends a line the server printed to the connections watching its trace.
     */
    private void traceLine(String line)
    {
        final String event = "E T " + AdminClient.escape(line);
        for (Connection connection : connections) {
            if (connection.tracing) {
                connection.send(event);
            }
        }
    }

    /**
     * One admin connection: reads request lines and answers each in turn.
     */
    private final class Connection extends Thread
    {
        private final Socket socket;
        private final Writer out;
        final String clientName;
        volatile boolean watching;
        volatile boolean tracing;

        Connection(Socket socket) throws IOException
        {
            super("xvm-admin-" + socket.getPort());
            setDaemon(true);
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            this.clientName = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        }

        @Override
        public void run()
        {
            connections.add(this);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    final int space = line.indexOf(' ');
                    if (space < 0) {
                        continue;
                    }
                    final String id = line.substring(0, space);
                    final String command = AdminClient.unescape(line.substring(space + 1));
                    trace("admin " + clientName + ": " + command, Tracer.Level.VERBOSE);
                    if (command.trim().equals("stop")) {
                        send("R " + id + " OK ");
                        shutdown();
                    }
                    try {
                        send("R " + id + " OK " + AdminClient.escape(execute(this, command)));
                    }
                    catch (Exception e) {
                        send("R " + id + " ERR " + AdminClient.escape(e.getMessage() != null ? e.getMessage() : e.toString()));
                    }
                }
            }
            catch (IOException e) {
                // the client went away
            }
            finally {
                connections.remove(this);
                close();
                synchronized (SrvController.this) {
                    boolean changed = false;
                    for (SrvApp app : apps.values()) {
                        changed |= app.clients.remove(clientName);
                    }
                    if (changed) {
                        publishStatus();
                    }
                }
            }
        }

        /**
         * Writes one line; a connection that cannot be written to is closed.
         */
        void send(String line)
        {
            synchronized (out) {
                try {
                    out.write(line + "\n");
                    out.flush();
                }
                catch (IOException e) {
                    close();
                }
            }
        }

        private void close()
        {
            try {
                socket.close();
            }
            catch (IOException e) {
                // closed anyway
            }
        }
    }

    /**
     * Passes what the server prints on to its stream, and each line to the trace watchers.
     */
    private static final class TraceOutputStream extends OutputStream
    {
        private final OutputStream target;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        TraceOutputStream(OutputStream target)
        {
            this.target = target;
        }

        @Override
        public synchronized void write(int b) throws IOException
        {
            target.write(b);
            if (b == '\n') {
                final String text = line.toString(StandardCharsets.UTF_8);
                line.reset();
                final SrvController controller = current;
                if (controller != null) {
                    controller.traceLine(text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
                }
            }
            else {
                line.write(b);
            }
        }

        @Override
        public void flush() throws IOException
        {
            target.flush();
        }
    }

    /**
     * The built-in admin app's commands.
     */
    public static final class AdminApp
    {
        private final SrvController controller;

        AdminApp(SrvController controller)
        {
            this.controller = controller;
        }

        public String getServerName()
        {
            return controller.name;
        }

        public long getPid()
        {
            return controller.pid;
        }
    }

    /**
     * Collects a heartbeat every few seconds and sends it to the watching connections; its nested
     * classes print a heartbeat's figures.
     */
    public static final class StatsRunner implements Runnable
    {
        private final SrvController controller;

        StatsRunner(SrvController controller)
        {
            this.controller = controller;
        }

        @Override
        public void run()
        {
            while (true) {
                try {
                    Thread.sleep(HEARTBEAT_INTERVAL_MS);
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                        out.writeObject(collect());
                    }
                    final String line = "E H " + Base64.getEncoder().encodeToString(bytes.toByteArray());
                    for (Connection connection : controller.connections) {
                        if (connection.watching) {
                            connection.send(line);
                        }
                    }
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (IOException e) {
                    controller.trace("heartbeat failed [" + e + "]", Tracer.Level.WARNING);
                }
            }
        }

        private SrvMonHeartbeatMessage collect()
        {
            final long wallTime = System.currentTimeMillis();
            final long startTime = System.nanoTime();
            final MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            final MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
            final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
            final boolean cpu = threadBean.isThreadCpuTimeSupported() && threadBean.isThreadCpuTimeEnabled();
            final List<SrvMonHeartbeatMessage.ThreadStats> threads = new ArrayList<SrvMonHeartbeatMessage.ThreadStats>();
            for (ThreadInfo info : threadBean.getThreadInfo(threadBean.getAllThreadIds())) {
                if (info != null) {
                    final long id = info.getThreadId();
                    threads.add(new SrvMonHeartbeatMessage.ThreadStats(id, info.getThreadName(), info.getThreadState().toString(), cpu ? threadBean.getThreadCpuTime(id) : -1, cpu ? threadBean.getThreadUserTime(id) : -1));
                }
            }
            final SrvMonHeartbeatMessage.SysStats sys = new SrvMonHeartbeatMessage.SysStats(
                Runtime.getRuntime().availableProcessors(), ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage(), ManagementFactory.getRuntimeMXBean().getUptime(),
                heap.getUsed(), heap.getCommitted(), heap.getMax(), nonHeap.getUsed(), nonHeap.getCommitted(),
                threadBean.getThreadCount(), threadBean.getPeakThreadCount(), threadBean.getDaemonThreadCount(),
                threads.toArray(new SrvMonHeartbeatMessage.ThreadStats[threads.size()]));
            final List<SrvMonHeartbeatMessage.PoolStats> pools = new ArrayList<SrvMonHeartbeatMessage.PoolStats>();
            for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                final MemoryUsage usage = pool.getUsage();
                final MemoryUsage peak = pool.getPeakUsage();
                if (usage != null) {
                    pools.add(new SrvMonHeartbeatMessage.PoolStats(pool.getName(), pool.getType().toString(), usage.getUsed(), usage.getCommitted(), usage.getMax(), peak != null ? peak.getUsed() : -1));
                }
            }
            final List<SrvMonHeartbeatMessage.AppInfo> appsInfo = new ArrayList<SrvMonHeartbeatMessage.AppInfo>();
            final List<SrvMonAppStats> appsStats = new ArrayList<SrvMonAppStats>();
            synchronized (controller) {
                for (SrvApp app : controller.apps.values()) {
                    appsInfo.add(new SrvMonHeartbeatMessage.AppInfo(app.name, app.state.toString()));
                    appsStats.add(new SrvMonAppStats(app.name, app.commandsDispatched.get(), app.commandsFailed.get()));
                }
            }
            return new SrvMonHeartbeatMessage(wallTime, startTime, System.nanoTime(), controller.name, controller.pid, sys, pools,
                appsInfo.toArray(new SrvMonHeartbeatMessage.AppInfo[appsInfo.size()]), appsStats.toArray(new SrvMonAppStats[appsStats.size()]));
        }

        private static String mb(long bytes)
        {
            return bytes < 0 ? "-" : String.format("%.1f", bytes / (1024.0 * 1024.0));
        }

        /**
         * Prints a heartbeat's summary: who sent it, when, and the JVM-wide figures.
         */
        public static final class Sys
        {
            public static void formatForPrint(long collectionStartWallTime, String serverName, long serverPid, int numApps, SrvMonHeartbeatMessage.SysStats sys, long collectionTimeNanos, StringBuilder sb)
            {
                sb.append('[').append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(collectionStartWallTime))).append("] ");
                sb.append("XVM '").append(serverName).append("' (pid ").append(serverPid).append(", ").append(numApps).append(numApps == 1 ? " app" : " apps");
                sb.append(", collected in ").append(collectionTimeNanos / 1000).append(" us)\n");
                if (sys == null) {
                    sb.append("  no system stats in heartbeat\n");
                    return;
                }
                sb.append("  System:  ").append(sys.availableProcessors).append(" processors, load average ").append(String.format("%.2f", sys.systemLoadAverage));
                sb.append(", uptime ").append(sys.uptimeMillis / 1000).append(" s\n");
                sb.append("  Memory:  heap ").append(mb(sys.heapUsed)).append('/').append(mb(sys.heapCommitted)).append('/').append(mb(sys.heapMax));
                sb.append(" MB (used/committed/max), non-heap ").append(mb(sys.nonHeapUsed)).append('/').append(mb(sys.nonHeapCommitted)).append(" MB (used/committed)\n");
                sb.append("  Threads: ").append(sys.threadCount).append(" (peak ").append(sys.peakThreadCount).append(", daemon ").append(sys.daemonThreadCount).append(")\n");
            }
        }

        /**
         * Prints a heartbeat's memory pool figures.
         */
        public static final class Pools
        {
            public void formatForPrint(Iterator<SrvMonHeartbeatMessage.PoolStats> pools, StringBuilder sb)
            {
                if (pools == null || !pools.hasNext()) {
                    sb.append("no memory pool stats in heartbeat\n");
                    return;
                }
                sb.append(String.format("%-36s %-16s %10s %10s %10s %10s%n", "Pool", "Type", "Used MB", "Comm. MB", "Max MB", "Peak MB"));
                while (pools.hasNext()) {
                    final SrvMonHeartbeatMessage.PoolStats pool = pools.next();
                    sb.append(String.format("%-36s %-16s %10s %10s %10s %10s%n", pool.name, pool.type, mb(pool.used), mb(pool.committed), mb(pool.max), mb(pool.peakUsed)));
                }
            }
        }

        /**
         * Prints a heartbeat's per-thread CPU figures, with each thread's share of a CPU since the
         * heartbeat this printer saw before.
         */
        public static final class Threads
        {
            private final Map<Long, Long> lastCpuTimes = new HashMap<Long, Long>();
            private long lastUptimeMillis = -1;

            public void formatForPrint(SrvMonHeartbeatMessage.SysStats sys, StringBuilder sb)
            {
                if (sys == null || sys.threads == null || sys.threads.length == 0) {
                    sb.append("no thread stats in heartbeat\n");
                    return;
                }
                final long elapsedNanos = lastUptimeMillis < 0 ? -1 : (sys.uptimeMillis - lastUptimeMillis) * 1000000L;
                sb.append(String.format("%-8s %-40s %-14s %12s %12s %8s%n", "Id", "Name", "State", "CPU ms", "User ms", "CPU %"));
                for (SrvMonHeartbeatMessage.ThreadStats thread : sys.threads) {
                    final Long lastCpu = lastCpuTimes.get(thread.id);
                    final String share = thread.cpuTime < 0 || lastCpu == null || elapsedNanos <= 0 ? "-" : String.format("%.1f", 100.0 * (thread.cpuTime - lastCpu) / elapsedNanos);
                    sb.append(String.format("%-8d %-40s %-14s %12s %12s %8s%n", thread.id, thread.name, thread.state,
                        thread.cpuTime < 0 ? "-" : String.valueOf(thread.cpuTime / 1000000), thread.userTime < 0 ? "-" : String.valueOf(thread.userTime / 1000000), share));
                }
                lastCpuTimes.clear();
                for (SrvMonHeartbeatMessage.ThreadStats thread : sys.threads) {
                    lastCpuTimes.put(thread.id, thread.cpuTime);
                }
                lastUptimeMillis = sys.uptimeMillis;
            }
        }

        /**
         * Prints an app's figures for one kind of entity, with rates since the heartbeat this
         * printer saw before. A heartbeat holds only the app's engine (dispatched command) figures.
         */
        public static final class Apps
        {
            public enum EntityType
            {
                Engine, StoreBinding, StoreBindingPersister, StoreBindingICRSender, BusBinding
            }

            private final Map<String, long[]> last = new HashMap<String, long[]>();

            /**
             * @param entityName the bus binding's name for BusBinding, else null.
             * @param nowMillis  when the figures were taken, in milliseconds.
             */
            public void formatForPrint(EntityType type, String entityName, SrvMonAppStats stats, long nowMillis, StringBuilder sb)
            {
                sb.append("App '").append(stats.getAppName()).append("' ");
                switch (type) {
                    case Engine:
                        final long[] previous = last.put(stats.getAppName(), new long[] {nowMillis, stats.getCommandsDispatched()});
                        sb.append("engine: ").append(stats.getCommandsDispatched()).append(" commands dispatched (").append(stats.getCommandsFailed()).append(" failed), ");
                        if (previous == null || nowMillis <= previous[0]) {
                            sb.append("rate n/a\n");
                        }
                        else {
                            sb.append(String.format("%.1f/s%n", (stats.getCommandsDispatched() - previous[1]) * 1000.0 / (nowMillis - previous[0])));
                        }
                        break;
                    case StoreBinding:
                        sb.append("has no store bindings in heartbeat\n");
                        break;
                    case StoreBindingPersister:
                        sb.append("has no store binding persisters in heartbeat\n");
                        break;
                    case StoreBindingICRSender:
                        sb.append("has no store binding ICR senders in heartbeat\n");
                        break;
                    case BusBinding:
                        sb.append("has no stats for bus binding '").append(entityName).append("' in heartbeat\n");
                        break;
                    default:
                        break;
                }
            }
        }
    }
}

package com.prilavia.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prilavia.server.mon.SrvMonAppStats;
import com.prilavia.server.mon.SrvMonHeartbeatMessage;
import com.prilavia.trace.Tracer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Launches a real XVM from the distribution and follows it through the deploy model.
 */
public class ModelIT
{
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> traces = Collections.synchronizedList(new ArrayList<String>());
    private final List<SrvMonHeartbeatMessage> heartbeats = Collections.synchronizedList(new ArrayList<SrvMonHeartbeatMessage>());

    @Test
    public void launchFollowAndKill() throws Exception
    {
        final File runDir = tmp.newFolder("run");
        final File discovery = tmp.newFolder("discovery");
        prepareRunDir(runDir);
        final ProcessBuilder builder = new ProcessBuilder(new File(runDir, "bin/xvm").getPath(), "xvm1");
        builder.environment().put("NV_DISCOVERY_DESCRIPTOR", discovery.getPath());
        builder.redirectErrorStream(true);
        builder.redirectOutput(new File(runDir, "xvm.log"));
        Model model = null;
        final Process process = builder.start();
        try {
            model = new Model("ModelIT", discovery.getPath(), new Tracer("ModelIT", Tracer.Level.WARNING));
            model.getHostCollection().setEventHandler(this::onHostUp);
            model.open();
            final Model m = model;

            await("the server open with its apps", () -> m.getServer("xvm1") != null && m.getServer("xvm1").getState() == Server.State.Open
                && m.getServer("xvm1").getApp("testapp") != null && m.getServer("xvm1").getApp("admin") != null);
            final Server server = model.getServer("xvm1");
            final App app = server.getApp("testapp");
            assertEquals(App.State.Loaded, app.getState());
            await("callbacks", () -> events.contains("app testapp"));
            assertTrue(events.toString(), events.indexOf("host") < events.indexOf("server xvm1"));
            assertTrue(events.toString(), events.indexOf("server xvm1") < events.indexOf("state Open"));
            assertTrue(events.toString(), events.indexOf("state Open") < events.indexOf("app testapp"));

            server.getClient().sendServerCommand("app_start testapp false", true, 10000);
            await("the app started with its bus, channel and flow", () -> events.contains("appState testapp Started") && events.contains("channel orders") && events.contains("flow 7"));
            assertTrue(events.toString(), events.indexOf("bus bus1") < events.indexOf("channel orders"));

            assertEquals("5", app.invokeCommand("add 2 3"));
            server.startTraceWatch();
            assertEquals("hello world", app.invokeCommand("echo \"hello world\""));
            await("the trace record", () -> traces.contains("echo: hello world\n"));
            try {
                app.invokeCommand("fail boom");
                fail("no error from a failing command");
            }
            catch (Exception e) {
                assertEquals("boom", e.getMessage());
            }
            await("the model's connection as a client", () -> app.getClients().size() == 1);

            await("a heartbeat counting the commands", () -> dispatched(lastHeartbeat()) == 3);
            final SrvMonHeartbeatMessage heartbeat = lastHeartbeat();
            assertEquals("xvm1", heartbeat.getServerName());
            assertEquals(process.pid(), heartbeat.getServerPid());
            assertTrue(heartbeat.getPoolStatsIterator().hasNext());

            server.kill();
            await("the server down", () -> server.getState() == Server.State.Failed && events.contains("down xvm1"));
            assertTrue(process.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, discovery.list().length);
        }
        finally {
            if (model != null) {
                model.close();
            }
            process.destroyForcibly();
        }
    }

    private void onHostUp(Host host)
    {
        events.add("host");
        host.setEventHandler(new Host.EventHandler() {
            @Override
            public void onServerUp(Server server)
            {
                events.add("server " + server.getName());
                server.setEventHandler(new ServerEvents());
            }

            @Override
            public void onServerDown(Server server)
            {
                events.add("down " + server.getName());
            }
        });
    }

    private final class ServerEvents implements Server.EventHandler
    {
        @Override
        public void onStateChange(Server.State state)
        {
            events.add("state " + state);
        }

        @Override
        public void onAppUp(final App app)
        {
            events.add("app " + app.getName());
            app.setEventHandler(new App.EventHandler() {
                @Override
                public void onStateChange(App.State state)
                {
                    events.add("appState " + app.getName() + " " + state);
                }

                @Override
                public void onBusUp(AppBus bus)
                {
                    events.add("bus " + bus.getName());
                    bus.setEventHandler(new AppBus.EventHandler() {
                        @Override
                        public void onStateChange(AppBus.State state)
                        {
                        }

                        @Override
                        public void onChannelOpened(AppChannel channel)
                        {
                            events.add("channel " + channel.getName());
                        }

                        @Override
                        public void onChannelClosed(AppChannel channel)
                        {
                        }
                    });
                }

                @Override
                public void onBusDown(AppBus bus)
                {
                }

                @Override
                public void onClientConnected(AppClient client)
                {
                }

                @Override
                public void onClientDisconnected(AppClient client)
                {
                }

                @Override
                public void onFlowCreated(AppFlow flow)
                {
                    events.add("flow " + flow.getId());
                }
            });
        }

        @Override
        public void onAppDown(App app)
        {
        }

        @Override
        public void onTraceRecord(String record)
        {
            traces.add(record);
        }

        @Override
        public void onHeartbeat(SrvMonHeartbeatMessage heartbeat)
        {
            heartbeats.add(heartbeat);
        }
    }

    private SrvMonHeartbeatMessage lastHeartbeat()
    {
        synchronized (heartbeats) {
            return heartbeats.isEmpty() ? null : heartbeats.get(heartbeats.size() - 1);
        }
    }

    private static long dispatched(SrvMonHeartbeatMessage heartbeat)
    {
        if (heartbeat != null) {
            for (SrvMonAppStats stats : heartbeat.getAppsStats()) {
                if (stats.getAppName().equals("testapp")) {
                    return stats.getCommandsDispatched();
                }
            }
        }
        return -1;
    }

    /**
     * Unpacks the distribution and adds the configuration and a jar holding TestApp.
     */
    private static void prepareRunDir(File runDir) throws Exception
    {
        final File[] dists = new File("target").listFiles((dir, name) -> name.startsWith("nvx-talon-") && name.endsWith("-dist.tar.gz"));
        assertNotNull(dists);
        assertEquals(1, dists.length);
        assertEquals(0, new ProcessBuilder("tar", "-xzf", dists[0].getAbsolutePath(), "-C", runDir.getPath()).inheritIO().start().waitFor());
        final File conf = new File(runDir, "conf");
        assertTrue(conf.mkdirs());
        Files.write(new File(conf, "config.xcs").toPath(), ("<model><servers><server name=\"xvm1\"><apps>"
            + "<app name=\"testapp\" mainClass=\"com.prilavia.deploy.TestApp\"><bus name=\"bus1\"><channel name=\"orders\"/></bus><flow id=\"7\"/></app>"
            + "</apps></server></servers></model>").getBytes(StandardCharsets.UTF_8));
        final File jars = new File(runDir, "jars");
        assertTrue(jars.mkdirs());
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(jars, "testapp.jar")))) {
            jar.putNextEntry(new JarEntry("com/prilavia/deploy/TestApp.class"));
            jar.write(Files.readAllBytes(new File("target/test-classes/com/prilavia/deploy/TestApp.class").toPath()));
            jar.closeEntry();
        }
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException
    {
        final long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}

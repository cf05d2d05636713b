/*
 * Integration test of the deployment console on a virtual X display. It starts Xvfb, unpacks the
 * built distribution, launches an XVM named xvmc from a config with no apps, and then runs this
 * class's main in a child JVM pointed at that display and the same discovery folder. The child
 * starts the console and polls its Swing tree on the event thread until the server's node has an
 * "admin" child; its exit status is the test's verdict. The test is skipped when Xvfb is not on
 * the PATH, and the finally block stops the processes in reverse order.
 */
package com.prilavia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the deployment console under Xvfb against a launched XVM and checks that the server's
 * node, with its admin app, appears in the tree. The console runs in a child JVM (see main) so
 * that DISPLAY is set before AWT starts.
 */
public class DeploymentConsoleIT
{
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void serverNodeAppears() throws Exception
    {
        // "command -v" exits 0 only when Xvfb is found, and a false assumption marks the test
        // skipped rather than failed.
        Assume.assumeTrue("Xvfb is not installed", new ProcessBuilder("sh", "-c", "command -v Xvfb").start().waitFor() == 0);
        Process xvfb = null;
        Process xvm = null;
        Process console = null;
        try {
            // -displayfd 1: Xvfb picks a free display and writes its number once it accepts clients.
            xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24", "-nolisten", "tcp")
                .redirectError(tmp.newFile("xvfb.log")).start();
            // Blocks until Xvfb writes its display number, and gets null if Xvfb exits first.
            final String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream(), StandardCharsets.UTF_8)).readLine();
            assertNotNull("Xvfb gave no display", display);

            final File runDir = tmp.newFolder("run");
            final File discovery = tmp.newFolder("discovery");
            // Exactly one matching distribution archive must exist in target; its bin/xvm is later
            // run from the unpacked folder.
            final File[] dists = new File("target").listFiles((dir, name) -> name.startsWith("nvx-talon-") && name.endsWith("-dist.tar.gz"));
            assertNotNull(dists);
            assertEquals(1, dists.length);
            assertEquals(0, new ProcessBuilder("tar", "-xzf", dists[0].getAbsolutePath(), "-C", runDir.getPath()).inheritIO().start().waitFor());
            assertTrue(new File(runDir, "conf").mkdirs());
            Files.write(new File(runDir, "conf/config.xcs").toPath(),
                "<model><servers><server name=\"xvmc\"><apps/></server></servers></model>".getBytes(StandardCharsets.UTF_8));
            final ProcessBuilder xvmBuilder = new ProcessBuilder(new File(runDir, "bin/xvm").getPath(), "xvmc")
                .redirectErrorStream(true).redirectOutput(new File(runDir, "xvm.log"));
            xvmBuilder.environment().put("NV_DISCOVERY_DESCRIPTOR", discovery.getPath());
            xvm = xvmBuilder.start();

            final File consoleLog = new File(tmp.getRoot(), "console.log");
            // The child runs this class with the test's java and classpath, and its user.home is a
            // fresh temporary folder, so the console starts without stored user settings.
            final ProcessBuilder consoleBuilder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + tmp.newFolder("home").getPath(),
                DeploymentConsoleIT.class.getName(), "xvmc")
                .redirectErrorStream(true).redirectOutput(consoleLog);
            // The display line is trimmed and prefixed with a colon, so a line of "99" becomes
            // DISPLAY ":99".
            consoleBuilder.environment().put("DISPLAY", ":" + display.trim());
            consoleBuilder.environment().put("NV_DISCOVERY_DESCRIPTOR", discovery.getPath());
            console = consoleBuilder.start();
            // The 90-second wait exceeds the child's own 60-second search, so the child normally
            // reports its result first; its log becomes the message when the status is not 0.
            assertTrue("the console did not end", console.waitFor(90, TimeUnit.SECONDS));
            assertEquals(new String(Files.readAllBytes(consoleLog.toPath()), StandardCharsets.UTF_8), 0, console.exitValue());
        }
        finally {
            // Stops the console, then the XVM, then Xvfb, giving each 10 seconds to exit after
            // destroy before it is killed.
            for (Process process : new Process[] { console, xvm, xvfb }) {
                if (process != null) {
                    process.destroy();
                    if (!process.waitFor(10, TimeUnit.SECONDS)) {
                        process.destroyForcibly();
                    }
                }
            }
        }
    }

    /**
     * The child JVM: starts the console and exits 0 once its tree shows the server named
     * args[0] with the admin app under it, else 1 after 60 seconds.
     */
    public static void main(String[] args) throws Exception
    {
        DeploymentConsole.main(new String[0]);
        final AtomicBoolean found = new AtomicBoolean();
        // Checks every 200 milliseconds until the server is found or 60 seconds have passed.
        for (long deadline = System.currentTimeMillis() + 60000; !found.get() && System.currentTimeMillis() < deadline; Thread.sleep(200)) {
            // invokeAndWait runs the search on the event dispatch thread, where Swing components
            // may be read, and waits for it before the next check.
            SwingUtilities.invokeAndWait(() -> {
                for (Frame frame : Frame.getFrames()) {
                    final JTree tree = findTree(frame);
                    if (tree != null && hasServer(tree.getModel(), tree.getModel().getRoot(), args[0])) {
                        found.set(true);
                    }
                }
            });
        }
        System.out.println(found.get() ? "server node found" : "no server node");
        // An explicit exit is needed because the AWT threads started by the console would
        // otherwise keep the JVM running.
        System.exit(found.get() ? 0 : 1);
    }

    /**
     * Depth-first search in child order that returns the first JTree it finds, or null when the
     * component holds none.
     */
    private static JTree findTree(Component component)
    {
        if (component instanceof JTree) {
            return (JTree)component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container)component).getComponents()) {
                final JTree tree = findTree(child);
                if (tree != null) {
                    return tree;
                }
            }
        }
        return null;
    }

    private static boolean hasServer(TreeModel model, Object node, String server)
    {
        // A node matches by its text and counts only if one of its direct children is "admin";
        // otherwise the search goes through every child, so the server node can sit at any depth.
        if (node.toString().equals(server)) {
            for (int i = 0; i < model.getChildCount(node); i++) {
                if (model.getChild(node, i).toString().equals("admin")) {
                    return true;
                }
            }
        }
        for (int i = 0; i < model.getChildCount(node); i++) {
            if (hasServer(model, model.getChild(node, i), server)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Drives RobinTool's interactive prompt in a child JVM against the RobinHome test installation.
 * Commands are written to its stdin, and a daemon thread copies its stdout character by character
 * into a shared StringBuffer. Each send records the buffer length first, then waits for the
 * expected texts after that point, plus the next prompt unless told otherwise, so each check sees
 * only the output of the command just typed. The single test covers working with no system,
 * building and stepping a script, app commands, a stats stream stopped by SIGINT, properties, and
 * a restart that restores the stored system and timeout.
 */
package com.prilavia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prilavia.robin.RobinHome;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Types commands at RobinTool's prompt, run as a child process against XVMs launched on this
 * machine, and reads what it prints.
 */
public class RobinToolIT
{
    /**
     * The tool prints this when it is ready for the next line.
     */
    private static final String PROMPT = "robin> ";

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private RobinHome robin;
    private Process process;
    private Writer in;
    /**
     * StringBuffer is synchronized, which matters because the reader thread appends while the test
     * thread reads lengths and substrings.
     */
    private final StringBuffer out = new StringBuffer();

    @Before
    public void setUp() throws Exception
    {
        robin = new RobinHome(tmp.getRoot());
    }

    @After
    public void tearDown() throws Exception
    {
        // Ends the tool first, then any XVMs it left registered.
        if (process != null) process.destroyForcibly();
        robin.killXVMs();
    }

    /**
     * Starts the tool and waits for its first prompt; what it printed before that is returned.
     */
    private String start() throws Exception
    {
        // start may be called a second time: the old process is killed and the buffer cleared, so
        // offsets count from 0 again.
        if (process != null) process.destroyForcibly();
        out.setLength(0);
        process = robin.java("com.prilavia.tools.RobinTool").start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        final InputStreamReader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
        final Thread thread = new Thread(() -> {
            try {
                // Stops at end of stream (-1) or on any read error once the process is gone.
                for (int c; (c = reader.read()) >= 0;) out.append((char)c);
            }
            catch (Exception e) { /* the process ended */ }
        });
        // As a daemon thread it cannot keep the test JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        return await(0, true);
    }

    /**
     * Types a line and waits until the texts have been printed and, if prompt, the next prompt.
     */
    private String send(String line, boolean prompt, String... texts) throws Exception
    {
        // The offset is taken before writing, so any output the line produces comes after it.
        final int from = out.length();
        in.write(line + "\n");
        in.flush();
        return await(from, prompt, texts);
    }

    private String send(String line, String... texts) throws Exception
    {
        return send(line, true, texts);
    }

    /**
     * Polls every 50 milliseconds for up to 90 seconds, needing all texts, and the prompt when
     * asked, after from; on success it returns everything printed since from.
     */
    private String await(int from, boolean prompt, String... texts) throws Exception
    {
        final long deadline = System.currentTimeMillis() + 90000;
        while (true) {
            final String printed = out.substring(from);
            boolean found = !prompt || printed.contains(PROMPT);
            for (String text : texts) found &= printed.contains(text);
            if (found) return printed;
            if (System.currentTimeMillis() > deadline) fail("expected " + String.join(", ", texts) + " in:\n" + printed);
            Thread.sleep(50);
        }
    }

    /**
     * Sends a line every second until the texts are printed.
     */
    private void poll(String line, String... texts) throws Exception
    {
        // Tries up to 31 times, with i from 0 to 30, one second apart, and fails after the last
        // attempt.
        for (int i = 0;; i++) {
            String printed = send(line);
            boolean found = true;
            for (String text : texts) found &= printed.contains(text);
            if (found) return;
            if (i == 30) fail("expected " + String.join(", ", texts) + " in:\n" + printed);
            Thread.sleep(1000);
        }
    }

    private void quit() throws Exception
    {
        // The prompt is not awaited because quitting ends the tool instead of prompting again; it
        // must exit with status 0.
        send("quit", false);
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    @Test
    public void typedScriptAppCommandsStatsAndXVMControl() throws Exception
    {
        robin.script("start", "start the counter app in the x1 xvm", "instruct the counter app in the x1 xvm to increment with ${by}");
        robin.script("x2", "provision the x2 xvm", "configure the x2 xvm", "deploy to the x2 xvm", "launch the x2 xvm");
        start();
        // without a working system
        send("script", "no working script");
        send("load x2", "no working system");
        send("provision the x1 xvm", "No working script");
        send("dump", "<none>", "<no selected working system>");
        send("frob", "Unknown command 'frob'");
        send("switch nosys", "invalid system 'nosys'");
        send("systems", "  sys");
        send("switch sys", "Switched to system 'sys'");
        send("systems", "* sys");
        send("load nosuch", "does not exist");
        send("distribution", "nvx-talon-3.4.1-jdk-1.8-linux-x86_64-dist.tar.gz");

        // each typed script command is added and the script printed
        final String[] typed = {"provision all xvms", "configure the x1 xvm", "deploy to the x1 xvm", "launch the x1 xvm",
            "instruct the counter app in the x1 xvm to increment with 1", "wait until the counter app in the x1 xvm is ready",
            "validate the counter app in the x1 xvm count is 4", "collect stats from the counter app in the x1 xvm record as counts",
            "shutdown", "cleanup"};
        // Each typed command must print "Command added." and the script listing, in which entries
        // show their 0-based index and the current one is marked "* ". For example, i = 3 expects
        // "  3:launch the x1 xvm".
        for (int i = 0; i < typed.length; i++) send(typed[i], "Command added.", (i == 0 ? "* " : "  ") + i + ":" + typed[i]);
        // Truncating at 4 keeps entries 0 to 3, so the instruct command is gone from the listing.
        send("truncate 4");
        assertFalse(send("script", "  3:launch the x1 xvm").contains("4:instruct"));
        // "provision all xvms" provisions both x1 and x2; rewind then lets the same step run
        // again.
        send("step", "provisioning 'x1'", "provisioning 'x2'", "Done.");
        send("rewind");
        send("step", "provisioning 'x1'", "provisioning 'x2'", "Done.");
        send("script", "* 1:configure the x1 xvm");
        // "step 2" runs two commands starting at the current entry 1.
        send("step 2", "configuring 'x1'", "deploying to 'x1'", "Done.");
        send("go", "3:launch the x1 xvm", "sending 'app_list'", "Done.");
        // Switching to an unknown system must not trigger cleanup of the running XVMs.
        assertFalse(send("switch sysx", "invalid system 'sysx'").contains("Cleaning up"));
        send("go", "end of script");
        send("rewind");
        send("script", "* 0:provision all xvms");
        send("clear");
        send("script", "<script is empty>");
        // Loads the "start" script with by=3 and runs it; since the increment was cut by truncate,
        // the counter goes from 0 to 3.
        send("run start by=3", "sending 'increment \"3\"'", "Done.");
        send("collect stats from the counter app in the x1 xvm record as r1", "Command added.");
        send("go", "Done.");
        // The collected stats land in results/run1/r1, and count holds 3.
        assertEquals("3", new String(Files.readAllBytes(new File(robin.home, "systems/sys/results/run1/r1/count").toPath())).trim());

        // app commands
        send("listAppCommands x1 counter", "count, increment, property, ready, stats", "listAppCommands -u x1 counter <commandName>");
        send("listAppCommands -u x1 counter inc", "Found '1 command:", "Usage: increment <arg1:int>");
        // The counter was at 3, so incrementing by 2 returns 5.
        send("invoke x1 counter increment 2", "Success: 5");
        send("invoke x1 counter increment abc", "Error invoking app command", "issue 'listAppCommands -u x1 counter increment' for usage");
        send("invoke x9 counter count", "<unknown XVM 'x9'>");
        send("invoke x1 counter x 5", "issue 'listAppCommands -u x1 counter x' for usage");
        send("listAppCommands x1 nosuchapp", "<unknown app 'nosuchapp'>");
        send("dump", "XVM 'x1' (Y, Open)", "App 'counter' (Y, Started)", ".............'127.0.0.1:", ".............'1'",
            "'bus1' (Opened)", "................'orders'", "Not Discovered", "...XVM 'x2' {", "......App 'counter2'");

        // a stats command prints heartbeats until CTRL-C
        send("pstats x1", false, "Press CTRL-C to stop", "XVM 'x1' (pid", "Pool ");
        final int from = out.length();
        // SIGINT sent to the tool's pid acts as CTRL-C: the tool must stop the stats and prompt
        // again rather than exit, which the next command confirms.
        assertEquals(0, new ProcessBuilder("kill", "-INT", String.valueOf(process.pid())).start().waitFor());
        await(from, true);
        send("distribution", "-dist.tar.gz");

        // properties reach the controller
        send("set serverCommandTimeout 0", "the XVM command timeout must be > 0");
        send("set serverCommandTimeout 5");
        send("set", "serverCommandTimeout = 5.0", "currentSystem = sys");

        // a loaded script, then stop and kill
        send("load x2 unused=1", "4:launch the x2 xvm");
        send("go", "sending 'app_list'", "Done.");
        send("stop x1");
        send("kill x2");
        // stop closes x1 while kill leaves x2 Failed; these states are reported asynchronously, so
        // dump is polled.
        poll("dump", "XVM 'x1' (Y, Closed)", "XVM 'x2' (Y, Failed)");
        send("clear");
        send("assume x2 has run", "Command added.", "* 1:provision the x2 xvm", "  4:launch the x2 xvm");
        quit();

        // the next start switches to the stored system and keeps the stored timeout
        assertTrue(start().contains("Switched to system 'sys'"));
        send("set", "serverCommandTimeout = 5.0");
        quit();
    }
}

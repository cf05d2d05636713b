/*
 * Integration tests that mostly run the Robin controller as a child JVM through RobinHome, against
 * the system "sys" whose XVMs start on this machine and register in the test's own discovery
 * folder. Each test writes its scripts and runs the controller with -s for the system and -c for
 * the script. It then checks the exit status, the printed output, the result files and how many
 * XVMs discovery still lists. setUp builds a fresh RobinHome for every test, and tearDown kills
 * any XVM still listed. One test runs a Controller in this JVM after setting the system properties
 * it reads, and clears them afterwards.
 */
package com.prilavia.robin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prilavia.build.RobinSystem;
import com.prilavia.build.XarPackager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the Robin controller as its main joins it, against XVMs launched on this machine.
 */
public class ControllerIT
{
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private RobinHome robin;

    @Before
    public void setUp() throws Exception
    {
        robin = new RobinHome(tmp.getRoot());
    }

    @After
    public void tearDown() throws Exception
    {
        // This runs even when a test fails before its script cleans up, so launched XVMs do not
        // outlive the test.
        robin.killXVMs();
    }

    @Test
    public void scriptedRunThenAssumeAndCleanup() throws Exception
    {
        // ${step} is filled from "-p step=3", so the counter in x1 reaches 3 after its single
        // increment, and the wait, validate and collect steps all expect 3.
        robin.script("main",
            "# a full run over two XVMs",
            "provision all xvms", "configure all xvms", "deploy to all xvms",
            "launch the x1 xvm", "launch the x2 xvm",
            "start the counter app in the x1 xvm", "start the counter2 app in the x2 xvm",
            "instruct the counter app in the x1 xvm to increment with ${step}",
            "wait until the counter app in the x1 xvm is ready",
            "wait until the counter app in the x1 xvm count is ${step}",
            "validate the counter app in the x1 xvm count is ${step}",
            "collect stats from the counter app in the x1 xvm record as counts",
            "sleep for 1 seconds",
            "validate the counter app in the x1 xvm property is hello with GREETING",
            "validate the counter app in the x1 xvm property is in hi hello with GREETING",
            "validate the counter app in the x1 xvm property is yes with jvm.param",
            "validate the counter2 app in the x2 xvm property is hi with GREETING",
            "stop the counter2 app in the x2 xvm");
        // xvm.env holds settings for every XVM of sys and includes a comment and a line without
        // '=', which the run must tolerate. x1.env overrides GREETING for x1 only, and ${SUFFIX}
        // comes from the environment RobinHome gives the child ("lo"), so x1 sees "hello" while x2
        // keeps "hi".
        RobinHome.write(new File(robin.home, "systems/sys/xvm.env"), "GREETING=hi\n# comment\nnot a setting\n");
        RobinHome.write(new File(robin.home, "systems/sys/x1.env"), "GREETING=hel${SUFFIX}\n");
        // This file adds a JVM option for x1 only, which CounterApp.property reads back as "yes".
        RobinHome.write(new File(robin.home, "systems/sys/xvm.x1.jvm.params"), "-Djvm.param=yes");
        String[] run = robin.controller("-s", "sys", "-c", "main", "-p", "step=3");
        // The output is the assertion message, so a wrong status shows the whole run.
        assertEquals(run[1], "0", run[0]);
        // "record as counts" writes under results/<runId>/counts, where runId is RobinHome's
        // default run1. CounterApp.stats returns "count^3|empty", which produces a file "count"
        // holding 3 and an empty file "empty".
        final File results = new File(robin.home, "systems/sys/results/run1/counts");
        assertEquals("3", new String(Files.readAllBytes(new File(results, "count").toPath())).trim());
        assertEquals("", new String(Files.readAllBytes(new File(results, "empty").toPath())).trim());
        // The main script never cleans up, so both XVMs are still registered at this point.
        assertEquals(2, robin.discovery.list().length);

        // "assume main has run" marks main's commands as done without running them, and "cleanup
        // all" then ends both XVMs. The new runId makes the child use a separate run2 results
        // folder.
        robin.script("teardown", "assume main has run", "cleanup all");
        robin.runId = "run2";
        run = robin.controller("-s", "sys", "-c", "teardown", "-p", "step=3");
        assertEquals(run[1], "0", run[0]);
        assertTrue(run[1], run[1].contains("(previously run)"));
        assertEquals(0, robin.discovery.list().length);
    }

    @Test
    public void failedValidateEndsTheRunAndCleansUp() throws Exception
    {
        robin.script("main", "provision the x1 xvm", "configure the x1 xvm", "deploy to the x1 xvm", "launch the x1 xvm",
            "start the counter app in the x1 xvm", "validate the counter app in the x1 xvm count is in 98 99", "sleep for 1 seconds");
        final String[] run = robin.controller("-s", "sys", "-c", "main");
        assertEquals(run[1], "1", run[0]);
        // Status 1, the failing line with its expected and actual values, no output for the sleep
        // step, and an empty discovery listing together show that the run stopped at the failure
        // and still cleaned up x1.
        assertTrue(run[1], run[1].contains("Line 6: count is not as expected (expected=[98, 99], actual=0)"));
        assertFalse(run[1], run[1].contains("6:sleep"));
        assertEquals(0, robin.discovery.list().length);
    }

    @Test
    public void scriptsThatCannotRunEndWithStatusOne() throws Exception
    {
        robin.script("word", "sleep for 1 seconds", "frobnicate the x1 xvm");
        robin.script("syntax", "launch x1");
        robin.script("xvm", "launch the x9 xvm");
        robin.script("in", "validate the counter app in the x1 xvm count is in with 1");
        robin.script("params", "sleep for ${time} seconds");
        for (String[] args : Arrays.asList(new String[] {"-c", "word", "Line 2"}, new String[] {"-c", "syntax", "Line 1: Syntax error"}, new String[] {"-c", "in", "Line 1: Syntax error"},
            new String[] {"-c", "xvm", "XVM 'x9' is not configured"}, new String[] {"-c", "missing", "does not exist"},
            new String[] {"-c", "params", "-p", "time=", "not a valid key value pair"})) {
            final String[] run = robin.controller("-s", "sys", args[0], args[1], args.length > 3 ? args[2] : "-p", args.length > 3 ? args[3] : "x=1");
            assertEquals(run[1], "1", run[0]);
            assertTrue(run[1], run[1].contains(args[args.length - 1]));
        }
        // An unknown system ends with status 1 before any script is read.
        final String[] run = robin.controller("-s", "nosystem", "-c", "main");
        assertEquals(run[1], "1", run[0]);
        assertTrue(run[1], run[1].contains("does not exist"));
    }

    @Test
    public void scriptParametersComeFromTheCommandLineThenTheEnvironment() throws Exception
    {
        robin.script("params", "sleep for ${SECONDS_TO_SLEEP} seconds", "sleep for ${other} seconds");
        // java() is used directly so that an extra environment variable can be added. ${other}
        // comes from -p, while ${SECONDS_TO_SLEEP}, which is not given there, is taken from the
        // environment.
        final ProcessBuilder builder = robin.java("com.prilavia.robin.Controller", "-s", "sys", "-c", "params", "-p", "other=1");
        builder.environment().put("SECONDS_TO_SLEEP", "1");
        final Process process = builder.start();
        // Reading to end of stream returns once the child closes its output, normally when it
        // exits, so waitFor does not block on a full pipe.
        final String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        assertTrue(output, output.contains("1:sleep for 1 seconds") && output.contains("2:sleep for 1 seconds"));
    }

    /**
     * The 60-second timeout turns a run that ignores the abort into a test failure instead of a
     * hang.
     */
    @Test(timeout = 60000)
    public void abortBeforeAnyRunReturnsAndAbortsTheNextRun() throws Exception
    {
        // These properties give the in-process controller the home, Java and discovery locations
        // that RobinHome passes to child JVMs through the environment; the finally block clears
        // all three.
        java.lang.System.setProperty("ROBIN.HOME", robin.home.getPath());
        java.lang.System.setProperty("JAVA.HOME", java.lang.System.getProperty("java.home"));
        java.lang.System.setProperty("nv.discovery.descriptor", robin.discovery.getPath());
        final Controller controller = new Controller();
        try {
            robin.script("main", "provision the x1 xvm");
            final Script script = controller.createScript(new System("sys", controller.resolveSystemHome("sys"), controller)).parseFromFile("main");
            // Aborting before run: run must return at once, report aborted, and never provision
            // x1, which would have created run/sys/x1.
            script.abort();
            script.run();
            assertTrue(script.aborted());
            assertFalse(new File(robin.home, "run/sys/x1").exists());
        }
        finally {
            // Closing in finally releases the controller even when an assertion fails.
            controller.close();
            for (String key : new String[] {"ROBIN.HOME", "JAVA.HOME", "nv.discovery.descriptor"}) java.lang.System.clearProperty(key);
        }
    }

    @Test
    public void singleCommandAndXarDeployAtStart() throws Exception
    {
        // Packs a system "packed" holding only a config.xml into the home's deploy folder, and
        // places an extension jar in ext.
        final File conf = tmp.newFolder("conf");
        RobinHome.write(new File(conf, "config.xml"), "<model/>");
        final RobinSystem system = new RobinSystem("packed");
        system.setConfDirectories(Collections.singletonList(conf));
        XarPackager.archive(system, new File(robin.home, "deploy"));
        RobinHome.write(new File(robin.home, "ext/extension.jar"), "jar");

        // A single command with -i also triggers the start-up deploy: each xar in deploy is
        // unpacked to systems/<name>, ext jars are copied into its jars folder, and deploy is
        // emptied.
        String[] run = robin.controller("-i", "sleep", "for", "1", "seconds");
        assertEquals(run[1], "0", run[0]);
        final File packed = new File(robin.home, "systems/packed");
        assertTrue(new File(packed, "config.xml").isFile());
        assertTrue(new File(packed, "jars/extension.jar").isFile());
        assertEquals(0, new File(robin.home, "deploy").list().length);

        // A second round with a system that has no directories and no ext folder: extraction still
        // creates its scripts folder.
        XarPackager.archive(new RobinSystem("plain"), new File(robin.home, "deploy"));
        Files.delete(new File(robin.home, "ext/extension.jar").toPath());
        Files.delete(new File(robin.home, "ext").toPath());
        run = robin.controller("-i", "sleep", "for", "1", "seconds");
        assertEquals(run[1], "0", run[0]);
        assertTrue(new File(robin.home, "systems/plain/scripts").isDirectory());
        // -h prints the usage, including the -i option, and exits with status 1.
        run = robin.controller("-h");
        assertEquals(run[1], "1", run[0]);
        assertTrue(run[1], run[1].contains("Usage Controller") && run[1].contains("{-i, --single} <command words>"));
    }
}

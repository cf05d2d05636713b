/*
 * Builds a throwaway Robin installation for integration tests and runs the project's programs
 * against it in child JVMs. The constructor copies the bin scripts and every built distribution
 * archive from the working directory, so tests must run from the project root after packaging and
 * test compilation. It then writes the system's config.xml and a counter.jar holding the compiled
 * CounterApp class. java() builds the command and environment each child gets, controller() runs
 * one child to its end, and killXVMs ends the XVMs still registered in this home's discovery
 * folder.
 */
package com.prilavia.robin;

import static org.junit.Assert.assertTrue;

import com.prilavia.discovery.DiscoveryCacheFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * A ROBIN_HOME in a folder of the test's own: Robin's scripts, the distribution, and the system
 * "sys" of two XVMs (x1 hosting app "counter", x2 hosting "counter2"), with its own discovery folder.
 */
public final class RobinHome
{
    public final File home;
    public final File discovery;
    /**
     * Passed to every child JVM as nv.robin.controller.run.id, and results land under
     * results/<runId>; change it before a later run to keep that run's results apart.
     */
    public String runId = "run1";

    public RobinHome(File folder) throws Exception
    {
        home = new File(folder, "robin");
        discovery = new File(folder, "discovery");
        final File bin = new File(home, "bin");
        // mkdirs returns false when the folder already exists, so the given folder must be fresh.
        assertTrue(bin.mkdirs() && discovery.mkdirs());
        // Relies on a bin folder in the working directory; listFiles returns null when it is
        // absent.
        for (File script : new File("bin").listFiles()) {
            // COPY_ATTRIBUTES carries file permissions over on POSIX systems, so the copied
            // scripts stay executable.
            Files.copy(script.toPath(), new File(bin, script.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
        for (File dist : new File("target").listFiles((dir, name) -> name.endsWith("-dist.tar.gz"))) {
            Files.copy(dist.toPath(), new File(home, dist.getName()).toPath());
        }
        final File sys = new File(home, "systems/sys");
        // x1 hosts "counter" with bus bus1, channel orders and flow 1, which RobinToolIT's dump
        // checks; x2 hosts "counter2"; both run CounterApp.
        write(new File(sys, "config.xml"), "<model><servers>"
            + "<server name=\"x1\"><apps><app name=\"counter\" mainClass=\"com.prilavia.robin.CounterApp\"><bus name=\"bus1\"><channel name=\"orders\"/></bus><flow id=\"1\"/></app></apps></server>"
            + "<server name=\"x2\"><apps><app name=\"counter2\" mainClass=\"com.prilavia.robin.CounterApp\"/></apps></server>"
            + "</servers></model>");
        final File jars = new File(sys, "jars");
        assertTrue(jars.mkdirs());
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(jars, "counter.jar")))) {
            jar.putNextEntry(new JarEntry("com/prilavia/robin/CounterApp.class"));
            // The class is read from target/test-classes, so test classes must be compiled first;
            // the jar holds only this one class.
            jar.write(Files.readAllBytes(new File("target/test-classes/com/prilavia/robin/CounterApp.class").toPath()));
            jar.closeEntry();
        }
    }

    public static void write(File file, String text) throws Exception
    {
        // Creates missing parent folders; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a script of the system "sys".
     */
    public void script(String name, String... lines) throws Exception
    {
        // Lines are joined with newlines and end with one, so ("a", "b") is written as "a\nb\n".
        write(new File(home, "systems/sys/scripts/" + name), String.join("\n", lines) + "\n");
    }

    /**
     * Starts a program of the project's in a child JVM with this ROBIN_HOME.
     */
    public ProcessBuilder java(String mainClass, String... args)
    {
        // The child uses the test JVM's own java binary and classpath, and its user.home is the
        // test folder, so per-user files written by the tools stay inside it.
        final List<String> command = new ArrayList<String>(Arrays.asList(
            new File(java.lang.System.getProperty("java.home"), "bin/java").getPath(), "-Dnv.robin.controller.run.id=" + runId,
            "-Duser.home=" + home.getParent(), "-cp", java.lang.System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets callers read one stream that holds all output.
        final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("ROBIN_HOME", home.getPath());
        builder.environment().put("JAVA_HOME", java.lang.System.getProperty("java.home"));
        builder.environment().put("NV_DISCOVERY_DESCRIPTOR", discovery.getPath());
        // SUFFIX is referenced as ${SUFFIX} in ControllerIT's x1.env, where it turns
        // "hel${SUFFIX}" into "hello".
        builder.environment().put("SUFFIX", "lo");
        return builder;
    }

    /**
     * Runs the Robin controller to its end; returns its exit status, then its output.
     */
    public String[] controller(String... args) throws Exception
    {
        final Process process = java("com.prilavia.robin.Controller", args).start();
        try {
            // The output is read to its end before waiting, so the child cannot block on a full
            // pipe.
            final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Gives the child up to 120 seconds to exit after its output closes, and fails the
            // test otherwise.
            assertTrue(process.waitFor(120, TimeUnit.SECONDS));
            return new String[] {String.valueOf(process.exitValue()), output};
        }
        finally {
            // Runs on every path, so a child is ended even when reading or the assertion throws.
            process.destroyForcibly();
        }
    }

    /**
     * Kills the XVMs that are still registered in discovery.
     */
    public void killXVMs() throws Exception
    {
        for (DiscoveryCacheFactory.Entry entry : DiscoveryCacheFactory.list(discovery)) {
            // ProcessHandle.of is empty for a pid with no live process, so entries of XVMs that
            // already ended are skipped.
            ProcessHandle.of(entry.pid).ifPresent(ProcessHandle::destroyForcibly);
        }
    }
}

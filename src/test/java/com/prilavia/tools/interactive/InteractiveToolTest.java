package com.prilavia.tools.interactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prilavia.build.Packager;
import com.prilavia.build.XarPackager;
import com.prilavia.tools.interactive.commands.AnnotatedCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InteractiveToolTest
{
    /**
     * A tool owner as RobinTool is one: annotated inner commands and private config properties.
     */
    public static class Owner
    {
        @InteractiveTool.ConfigProperty(name = "count", defaultValue = "5", description = "A count")
        private int count = 30;
        @InteractiveTool.ConfigProperty(name = "seconds", defaultValue = "2.5", description = "Seconds")
        private double seconds;

        final InteractiveTool tool = new InteractiveTool("Test Tool", null, null);
        final StringBuilder seen = new StringBuilder();

        @AnnotatedCommand.Command(keywords = "echo", description = "Echoes a word")
        public final class Echo extends AnnotatedCommand
        {
            @Option(shortForm = 'u', longForm = "upper", defaultValue = "false", description = "Upper case")
            boolean upper;
            @Argument(position = 1, name = "word", required = true, description = "The word")
            String word;
            @Argument(position = 2, name = "times", required = false, defaultValue = "1", description = "Repeats")
            int times;

            @Override
            public void execute() throws Exception
            {
                for (int i = 0; i < times; i++) console().info("echo:" + (upper ? word.toUpperCase() : word));
            }
        }

        @AnnotatedCommand.Command(keywords = "pass", description = "Passes the rest on", parseOptions = false)
        public final class Pass extends AnnotatedCommand
        {
            @Argument(position = 1, name = "target", required = true, description = "The target")
            String target;
            @RemainingArgs(name = "command", requoteForSingleString = true, required = true, description = "The rest")
            String command;

            @Override
            public void execute() throws Exception
            {
                console().info("pass:" + target + ":" + command);
            }
        }

        String run(String input) throws Exception
        {
            tool.registerAnnotatedCommands(this);
            tool.addPreCommandLoopTask(() -> tool.addConfigPropertyChangeHandler("count", (name, value) -> seen.append(name + "=" + value + "/" + count)));
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            tool.run();
            return "count=" + count + " seconds=" + seconds;
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
    private final PrintStream oldOut = System.out, oldErr = System.err;
    private final InputStream oldIn = System.in;
    private final String oldHome = System.getProperty("user.home");

    @Before
    public void capture() throws Exception
    {
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        System.setProperty("user.home", temp.newFolder("home").getPath());
    }

    @After
    public void restore()
    {
        System.setOut(oldOut);
        System.setErr(oldErr);
        System.setIn(oldIn);
        System.setProperty("user.home", oldHome);
    }

    @Test
    public void xarBindsItsOwnArguments() throws Exception
    {
        new XarPackager().run(new String[] {"only.xar"});
        assertTrue(err.toString(), err.toString().contains("Missing required argument 'destination'"));
        assertTrue(out.toString(), out.toString().contains("Usage: xar [-v|--verbose] [-x|--extract] <xarFile> <destination>"));

        final File source = temp.newFolder("source");
        Files.write(new File(source, "a.txt").toPath(), "a".getBytes());
        final File xar = new File(temp.getRoot(), "sys.xar");
        Packager.archive(source, xar);

        final File skipped = new File(temp.getRoot(), "skipped");
        new XarPackager().run(new String[] {"-x", "false", xar.getPath(), skipped.getPath()});
        assertTrue(err.toString(), err.toString().contains("This tool only supports extraction of a xar"));
        assertFalse(skipped.exists());

        final File extracted = new File(temp.getRoot(), "extracted");
        new XarPackager().run(new String[] {"-v", xar.getPath(), extracted.getPath()});
        assertTrue(new File(extracted, "a.txt").isFile());
    }

    @Test
    public void promptRunsCommandsAndKeepsSetValues() throws Exception
    {
        final Owner first = new Owner();
        final String fields = first.run("echo \"two words\" 2\n"
                                        + "ECHO -u hi\n"
                                        + "echo\n"
                                        + "echo hi many\n"
                                        + "pass t -c \"d e\" \"\"\n"
                                        + "bogus\n"
                                        + "help\n"
                                        + "help pass\n"
                                        + "set count 7\n"
                                        + "set count x\n"
                                        + "set\n"
                                        + "quit\n"
                                        + "echo after\n");
        final String o = out.toString();
        final String e = err.toString();
        assertTrue(o, o.contains("echo:two words\necho:two words\n"));
        assertTrue(o, o.contains("echo:HI\n"));
        assertTrue(e, e.contains("Missing required argument 'word'"));
        assertTrue(o, o.contains("Usage: echo [-u|--upper] <word> [times]"));
        assertTrue(e, e.contains("Invalid value 'many' for 'times': expected int"));
        assertTrue(o, o.contains("pass:t:-c \"d e\" \"\"\n"));
        assertTrue(e, e.contains("Unknown command 'bogus'"));
        assertTrue(o, o.contains("  echo: Echoes a word\n") && o.contains("  pass: Passes the rest on\n"));
        assertTrue(o, o.contains("Usage: pass <target> <command...>"));
        assertTrue(e, e.contains("Invalid value 'x' for 'count': expected int"));
        assertTrue(o, o.contains("count = 7") && o.contains("seconds = 2.5"));
        assertFalse(o, o.contains("echo:after"));
        assertEquals("count=7/7", first.seen.toString());
        assertEquals("count=7 seconds=2.5", fields);

        final File stored = new File(System.getProperty("user.home"), ".test-tool.properties");
        assertTrue(stored.isFile());
        assertEquals("count=7 seconds=2.5", new Owner().run(""));
        stored.delete();
        assertEquals("count=5 seconds=2.5", new Owner().run("exit\n"));
    }
}

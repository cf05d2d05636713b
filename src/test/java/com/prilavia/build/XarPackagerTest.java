/*
 * Tests XarPackager through files in a per-test temporary folder. One test packs a system and
 * extracts it again through main and through extract, another checks main's argument handling, and
 * a third checks that an archive entry pointing outside the destination is refused. Tests that
 * call main replace System.out or System.err with in-memory streams and restore them in finally,
 * so output printed by later tests goes to the console again.
 */
package com.prilavia.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XarPackagerTest
{
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates any missing parent folders and writes the text in the platform charset; for ASCII
     * text the file size equals the character count.
     */
    private File file(String path, String text) throws IOException
    {
        final File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void packedSystemExtractsToItsLayout() throws Exception
    {
        // The conf folder gets a file plus an empty subfolder, res2 is an empty folder, and
        // "missing" is never created, so archive must accept both an empty and a nonexistent
        // resource directory.
        file("conf/config.xml", "<model/>");
        new File(tmp.getRoot(), "conf/empty").mkdirs();
        file("res1/app.properties", "a=1");
        tmp.newFolder("res2");
        file("scripts/main", "sleep for 1 seconds");
        final RobinSystem system = new RobinSystem("sys");
        system.setConfDirectories(Arrays.asList(new File(tmp.getRoot(), "conf")));
        system.setResourceDirectories(Arrays.asList(new File(tmp.getRoot(), "res1"), new File(tmp.getRoot(), "res2"), new File(tmp.getRoot(), "missing")));
        system.setScriptDirectories(Arrays.asList(new File(tmp.getRoot(), "scripts")));
        system.setJarFiles(Arrays.asList(file("lib/app.jar", "jar")));
        // The archive is named after the system, so system "sys" gives sys.xar in the out folder.
        final File xar = XarPackager.archive(system, new File(tmp.getRoot(), "out"));
        assertEquals("sys.xar", xar.getName());

        final File destination = new File(tmp.getRoot(), "dest");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream oldOut = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            // With -v, extraction prints each written file with its size, which the check below
            // relies on.
            XarPackager.main(new String[] {"-v", xar.getPath(), destination.getPath()});
        }
        finally {
            System.setOut(oldOut);
        }
        // The extracted layout puts conf contents at the destination root and resources, scripts
        // and jars under their own folders.
        for (String path : new String[] {"config.xml", "resources/app.properties", "scripts/main", "jars/app.jar"}) {
            assertTrue(path, new File(destination, path).isFile());
        }
        assertTrue(new File(destination, "empty").isDirectory());
        // The jar file holds the three bytes of "jar", so its verbose line ends in " [3 B]".
        assertTrue(out.toString(), out.toString().contains(new File(destination, "jars/app.jar") + " [3 B]"));

        // A system whose only resource folder is empty: after extraction no resources folder
        // exists, yet empty jars and scripts folders are still created.
        final RobinSystem bare = new RobinSystem("bare");
        bare.setResourceDirectories(Arrays.asList(new File(tmp.getRoot(), "res2")));
        final File bareDestination = new File(tmp.getRoot(), "bare");
        XarPackager.extract(XarPackager.archive(bare, new File(tmp.getRoot(), "out")), bareDestination, false);
        assertFalse(new File(bareDestination, "resources").exists());
        assertTrue(new File(bareDestination, "jars").isDirectory() && new File(bareDestination, "scripts").isDirectory());
    }

    @Test
    public void xarToolReportsItsUsageAndExtractsOnly() throws Exception
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        final PrintStream oldOut = System.out, oldErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        final File xar = new File(tmp.getRoot(), "sys.xar");
        final File skipped = new File(tmp.getRoot(), "skipped");
        try {
            // An archive of an empty folder is enough here, because main is only checked for its
            // argument handling.
            Packager.archive(tmp.newFolder("source"), xar);
            // With the destination left out, main reports the missing argument on stderr and
            // prints the usage line on stdout instead of throwing.
            XarPackager.main(new String[] {xar.getPath()});
            // "-x false" asks for something other than extraction; main must refuse it and must
            // not create the destination.
            XarPackager.main(new String[] {"-x", "false", xar.getPath(), skipped.getPath()});
        }
        finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        assertTrue(err.toString(), err.toString().contains("Missing required argument 'destination'"));
        assertTrue(out.toString(), out.toString().contains("Usage: xar [-v|--verbose] [-x|--extract] <xarFile> <destination>"));
        assertTrue(err.toString(), err.toString().contains("This tool only supports extraction of a xar"));
        assertFalse(skipped.exists());
    }

    @Test
    public void entryOutsideTheDestinationIsRefused() throws Exception
    {
        final File xar = new File(tmp.getRoot(), "evil.xar");
        // The archive is written by hand as gzip-compressed tar, with one entry named one level
        // above any destination it is extracted into.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(xar)))) {
            final TarArchiveEntry entry = new TarArchiveEntry("../escaped.txt");
            entry.setSize(1);
            tar.putArchiveEntry(entry);
            tar.write('x');
            tar.closeArchiveEntry();
        }
        try {
            XarPackager.extract(xar, new File(tmp.getRoot(), "dest"), false);
            fail("extracted an entry outside the destination");
        }
        catch (IOException e) {
            // extract must throw an IOException with this message, and the next check confirms
            // that nothing was written beside the destination.
            assertTrue(e.getMessage(), e.getMessage().contains("resolves outside of the target directory"));
        }
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }
}

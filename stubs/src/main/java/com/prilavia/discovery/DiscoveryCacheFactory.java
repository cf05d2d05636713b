// Stand-in for the maker's runtime (discovery): a folder where each running XVM keeps one small file about itself.
package com.prilavia.discovery;

import com.prilavia.ci.XRuntime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Discovery through a folder on this machine. A running XVM writes &lt;name&gt;.xvm there, holding
 * its name, host address, admin port and pid, and removes it when it ends.
 */
public final class DiscoveryCacheFactory
{
    /**
     * The discovery folder used when no descriptor is given: the setting nv.discovery.descriptor,
     * else nv-discovery under java.io.tmpdir.
     */
    public static final String DEFAULT_CACHE_DESCRIPTOR = XRuntime.getValue("nv.discovery.descriptor", new File(System.getProperty("java.io.tmpdir"), "nv-discovery").getPath());

    private static final String SUFFIX = ".xvm";

    /**
     * What one XVM's discovery file says.
     */
    public static final class Entry
    {
        public final String name;
        public final String host;
        public final int port;
        public final long pid;

        Entry(String name, String host, int port, long pid)
        {
            this.name = name;
            this.host = host;
            this.port = port;
            this.pid = pid;
        }
    }

    private DiscoveryCacheFactory()
    {
    }

    /**
     * @param descriptor a folder, or null for the setting nv.discovery.descriptor, else the default.
     */
    public static File getFolder(String descriptor)
    {
        return new File(descriptor != null ? descriptor : DEFAULT_CACHE_DESCRIPTOR);
    }

    /**
     * Writes an XVM's discovery file, replacing an earlier one of the same name.
     *
     * @return the file written.
     */
    public static File register(File folder, String name, String host, int port, long pid) throws IOException
    {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("unable to create discovery folder '" + folder + "'");
        }
        final Properties props = new Properties();
        props.setProperty("name", name);
        props.setProperty("host", host);
        props.setProperty("port", String.valueOf(port));
        props.setProperty("pid", String.valueOf(pid));
        final File temp = new File(folder, name + SUFFIX + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            props.store(out, "XVM " + name);
        }
        final File file = new File(folder, name + SUFFIX);
        // renamed into place, so a reader never sees a half-written file
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return file;
    }

    /**
     * Removes an XVM's discovery file if it still names the given pid.
     */
    public static void unregister(File file, long pid)
    {
        final Entry entry = read(file);
        if (entry != null && entry.pid == pid) {
            file.delete();
        }
    }

    /**
     * @return the XVMs whose files are in the folder.
     */
    public static List<Entry> list(File folder)
    {
        final List<Entry> entries = new ArrayList<Entry>();
        final File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(SUFFIX)) {
                    final Entry entry = read(file);
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
            }
        }
        return entries;
    }

    private static Entry read(File file)
    {
        final Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
            return new Entry(props.getProperty("name"), props.getProperty("host"), Integer.parseInt(props.getProperty("port")), Long.parseLong(props.getProperty("pid")));
        }
        catch (IOException | RuntimeException e) {
            // gone or not a discovery file
            return null;
        }
    }
}

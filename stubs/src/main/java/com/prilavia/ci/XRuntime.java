// Stand-in for the maker's runtime (ci): runtime settings from system properties or the environment.
package com.prilavia.ci;

import java.io.File;
import java.util.Properties;

/**
 * Runtime settings. A key is read from the Java system properties, else from the environment
 * with dots as underscores, upper-cased (ROBIN.HOME is ROBIN_HOME).
 */
public final class XRuntime
{
    private XRuntime()
    {
    }

    public static String getValue(String key, String defaultValue)
    {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key.replace('.', '_').toUpperCase());
        }
        return value != null ? value : defaultValue;
    }

    public static int getValue(String key, int defaultValue)
    {
        final String value = getValue(key, (String)null);
        return value != null ? Integer.parseInt(value.trim()) : defaultValue;
    }

    public static boolean getValue(String key, boolean defaultValue)
    {
        final String value = getValue(key, (String)null);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    /**
     * @return the system properties.
     */
    public static Properties getProps()
    {
        return System.getProperties();
    }

    /**
     * @return the application group (setting nv.app.group, default "default").
     */
    public static String getAppGroup()
    {
        return getValue("nv.app.group", "default");
    }

    /**
     * @return the runtime's bin directory (setting nv.bin.directory, default bin under the working directory).
     */
    public static String getBinDirectory()
    {
        return getValue("nv.bin.directory", System.getProperty("user.dir") + File.separator + "bin");
    }
}

// Stand-in for the maker's runtime (nvx.talon): the version of the stand-in runtime, written by the build.
package com.prilavia.nvx.talon;

import java.io.InputStream;
import java.util.Properties;

/**
 * The runtime's version, as the build wrote it into version.properties.
 */
public final class Version
{
    private final String fullVersion;

    public Version()
    {
        final Properties props = new Properties();
        try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
            props.load(in);
        }
        catch (Exception e) {
            throw new IllegalStateException("runtime version unknown", e);
        }
        fullVersion = props.getProperty("version");
    }

    public String getFullVersion()
    {
        return fullVersion;
    }
}

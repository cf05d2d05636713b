// Stand-in for the maker's runtime (root): named configuration objects read from the runtime settings.
package com.prilavia.root;

import com.prilavia.ci.XRuntime;
import com.prilavia.trace.Tracer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Base of a package's configuration.
 */
public class RootConfig
{
    protected RootConfig()
    {
    }

    /**
     * The configuration of one named object.
     */
    public static class ObjectConfig
    {
        private static final Map<String, ObjectConfig> configs = new HashMap<String, ObjectConfig>();
        private static Properties traceDefaults;

        private final String name;

        private ObjectConfig(String name)
        {
            this.name = name;
        }

        public static synchronized ObjectConfig get(String name)
        {
            ObjectConfig config = configs.get(name);
            if (config == null) {
                config = new ObjectConfig(name);
                configs.put(name, config);
            }
            return config;
        }

        /**
         * Creates a tracer whose level is the runtime setting '&lt;name&gt;.trace', by default the
         * level trace-defaults.properties gives the name, else info.
         */
        public static synchronized Tracer createTracer(ObjectConfig config)
        {
            if (traceDefaults == null) {
                traceDefaults = new Properties();
                try (InputStream in = RootConfig.class.getResourceAsStream("trace-defaults.properties")) {
                    traceDefaults.load(in);
                }
                catch (Exception e) {
                    throw new IllegalStateException("unable to read trace-defaults.properties", e);
                }
            }
            final String level = XRuntime.getValue(config.name + ".trace", traceDefaults.getProperty(config.name, "info"));
            return new Tracer(config.name, Tracer.Level.valueOf(level.trim().toUpperCase()));
        }
    }
}

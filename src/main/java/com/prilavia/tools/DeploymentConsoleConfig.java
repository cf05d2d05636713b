package com.prilavia.tools;

import com.prilavia.root.RootConfig;

public abstract class DeploymentConsoleConfig extends RootConfig {

    private static ObjectConfig config;
    public static final String PACKAGE_NAME = "nv.deployment.console";

    public static ObjectConfig getConfig() {
        // Lazily looked up once and cached; the check is not synchronized, so concurrent first
        // calls may each do the lookup.
        if (config == null) { config = ObjectConfig.get(PACKAGE_NAME); }
        return config;
    }

    public static void flushConfig() {
        // Flush cached config objects so that the next call to ObjectConfig.get()
        // functions on this package re-cache. This will invalidate all expected
        // caching behavior. Only call if you know what you're doing.
        config = null;
    }

}

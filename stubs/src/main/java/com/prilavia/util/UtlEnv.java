// Stand-in for the maker's runtime (util): values from the environment.
package com.prilavia.util;

/**
 * Environment values: the process environment, then the system properties.
 */
public final class UtlEnv
{
    private UtlEnv()
    {
    }

    public static String getValue(String name, String defValue)
    {
        String value = System.getenv(name);
        if (value == null) {
            value = System.getProperty(name);
        }
        return value != null ? value : defValue;
    }
}

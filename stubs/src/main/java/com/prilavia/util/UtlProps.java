// Stand-in for the maker's runtime (util): property look-up.
package com.prilavia.util;

import java.util.Properties;

/**
 * Property helpers.
 */
public final class UtlProps
{
    private UtlProps()
    {
    }

    public static String getValue(Properties props, String key, String defValue)
    {
        return props.getProperty(key, defValue);
    }
}

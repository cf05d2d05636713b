// Stand-in for the maker's runtime (util): a parsed type://config descriptor.
package com.prilavia.util;

/**
 * A descriptor of the form type://config.
 */
public class UtlDescriptor
{
    public String type;
    public String config;
}

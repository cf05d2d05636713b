// Stand-in for the maker's runtime (util): parses address descriptors such as host:port:///run/root.
package com.prilavia.util;

/**
 * An address descriptor: type is the address (".", host or host:port), config what follows "://".
 */
public final class UtlAddressDescriptor extends UtlDescriptor
{
    public static UtlAddressDescriptor parse(String descriptor)
    {
        final int index = descriptor.indexOf("://");
        if (index < 0) {
            throw new IllegalArgumentException("'" + descriptor + "' is not of the form <address>://<config>");
        }
        final UtlAddressDescriptor parsed = new UtlAddressDescriptor();
        parsed.type = descriptor.substring(0, index);
        parsed.config = descriptor.substring(index + 3);
        return parsed;
    }
}

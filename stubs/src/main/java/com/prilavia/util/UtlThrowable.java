// Stand-in for the maker's runtime (util): stack trace text.
package com.prilavia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Throwable helpers.
 */
public final class UtlThrowable
{
    private UtlThrowable()
    {
    }

    public static String prepareStackTrace(Throwable thrown)
    {
        final StringWriter writer = new StringWriter();
        thrown.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}

// Stand-in for the maker's runtime (server monitoring): printing helpers.
package com.prilavia.server.mon;

import com.prilavia.server.mon.cnc.ISrvMonCommandDescription;

/**
 * Monitoring helpers.
 */
public final class SrvMonUtil
{
    private SrvMonUtil()
    {
    }

    /**
     * Appends a command's usage, "Usage: name &lt;arg1:type&gt; ...", and its aliases if it has any.
     */
    public static void printCommmandUsage(ISrvMonCommandDescription command, StringBuilder sb)
    {
        sb.append("Usage: ").append(command.getName());
        final String[] types = command.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            sb.append(" <arg").append(i + 1).append(':').append(types[i]).append('>');
        }
        if (!command.getAliasesEmptyIfNull().isEmpty()) {
            sb.append("\nAliases: ").append(String.join(", ", command.getAliasesEmptyIfNull()));
        }
    }
}

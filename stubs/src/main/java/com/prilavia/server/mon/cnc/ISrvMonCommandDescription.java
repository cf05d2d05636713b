// Stand-in for the maker's runtime (server monitoring): the description of one app command.
package com.prilavia.server.mon.cnc;

import java.util.List;

/**
 * Describes a command that an app answers: its name, aliases and parameter types.
 */
public interface ISrvMonCommandDescription
{
    String getName();

    /**
     * @return the command's aliases, an empty list when it has none.
     */
    List<String> getAliasesEmptyIfNull();

    /**
     * @return the simple names of the command's parameter types, in order.
     */
    String[] getParameterTypes();
}

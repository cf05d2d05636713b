// Stand-in for the maker's runtime (util): ${NAME} substitution.
package com.prilavia.util;

/**
 * String substitution.
 */
public final class UtlStr
{
    /**
     * Resolves the value of a substitution variable.
     */
    public interface ISubstResolver
    {
        String getValue(String variable, String defValue);
    }

    private UtlStr()
    {
    }

    /**
     * Replaces each ${NAME} in a string with its value from the resolver; a reference with no
     * value is left as it is.
     */
    public static String subst(String text, ISubstResolver resolver)
    {
        if (text == null || text.indexOf("${") < 0) {
            return text;
        }
        final StringBuilder sb = new StringBuilder();
        int from = 0;
        while (true) {
            final int start = text.indexOf("${", from);
            final int end = start < 0 ? -1 : text.indexOf('}', start + 2);
            if (end < 0) {
                sb.append(text.substring(from));
                return sb.toString();
            }
            final String value = resolver.getValue(text.substring(start + 2, end), null);
            sb.append(text, from, start).append(value != null ? value : text.substring(start, end + 1));
            from = end + 1;
        }
    }
}

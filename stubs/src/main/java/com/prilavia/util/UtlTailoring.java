// Stand-in for the maker's runtime (util): ${key} substitution from a property source.
package com.prilavia.util;

/**
 * Tailors text by substituting ${key} references from a property source.
 */
public final class UtlTailoring
{
    /**
     * A source of values for keys.
     */
    public interface PropertySource
    {
        String getValue(String key, String def);
    }

    /**
     * Resolves keys from the environment (see UtlEnv).
     */
    public static final PropertySource ENV_SUBSTITUTION_RESOLVER = new PropertySource() {
        @Override
        public String getValue(String key, String def)
        {
            return UtlEnv.getValue(key, def);
        }
    };

    private UtlTailoring()
    {
    }

    public static String substitute(String text, final PropertySource source)
    {
        return UtlStr.subst(text, new UtlStr.ISubstResolver() {
            @Override
            public String getValue(String variable, String defValue)
            {
                return source.getValue(variable, defValue);
            }
        });
    }
}

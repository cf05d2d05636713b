// Stand-in for the maker's runtime (util): quoting and quote-aware tokenizing.
package com.prilavia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Text helpers.
 */
public final class UtlText
{
    private UtlText()
    {
    }

    /**
     * Joins the tokenizer's remaining tokens and splits them again so that text in double quotes
     * stays one token; inside quotes a backslash escapes the next character.
     *
     * @param keepQuotes whether the quotes stay in the tokens.
     */
    public static String[] retokenizeWithQuotes(StringTokenizer tokenizer, boolean keepQuotes)
    {
        final StringBuilder text = new StringBuilder();
        while (tokenizer.hasMoreTokens()) {
            if (text.length() > 0) text.append(' ');
            text.append(tokenizer.nextToken());
        }
        final List<String> tokens = new ArrayList<String>();
        StringBuilder token = null;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                if (token == null) token = new StringBuilder();
                if (keepQuotes) token.append(c);
            }
            else if (quoted && c == '\\' && i + 1 < text.length()) {
                if (keepQuotes) token.append(c);
                token.append(text.charAt(++i));
            }
            else if (!quoted && c == ' ') {
                if (token != null) tokens.add(token.toString());
                token = null;
            }
            else {
                if (token == null) token = new StringBuilder();
                token.append(c);
            }
        }
        if (token != null) tokens.add(token.toString());
        return tokens.toArray(new String[tokens.size()]);
    }

    /**
     * Converts text to a value of a type: String (or Object), a number, boolean ("true" or
     * "false", any case) or char, primitive or boxed.
     *
     * @throws IllegalArgumentException if the text is not of the type, or the type is not one of these.
     */
    public static Object toValue(String text, Class<?> type)
    {
        try {
            if (type == String.class || type == Object.class) return text;
            if (type == int.class || type == Integer.class) return Integer.valueOf(text.trim());
            if (type == long.class || type == Long.class) return Long.valueOf(text.trim());
            if (type == double.class || type == Double.class) return Double.valueOf(text.trim());
            if (type == float.class || type == Float.class) return Float.valueOf(text.trim());
            if (type == short.class || type == Short.class) return Short.valueOf(text.trim());
            if (type == byte.class || type == Byte.class) return Byte.valueOf(text.trim());
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + text + "' is not of type " + type.getSimpleName());
        }
        if (type == boolean.class || type == Boolean.class) {
            if (text.trim().equalsIgnoreCase("true")) return Boolean.TRUE;
            if (text.trim().equalsIgnoreCase("false")) return Boolean.FALSE;
            throw new IllegalArgumentException("'" + text + "' is not of type boolean");
        }
        if (type == char.class || type == Character.class) {
            if (text.length() == 1) return text.charAt(0);
            throw new IllegalArgumentException("'" + text + "' is not of type char");
        }
        throw new IllegalArgumentException("parameter type " + type.getSimpleName() + " is not supported");
    }

    /**
     * Puts a string in double quotes, escaping backslashes and double quotes in it.
     */
    public static String quoteAndEscape(String text)
    {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

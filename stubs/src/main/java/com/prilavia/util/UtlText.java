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
     * Puts a string in double quotes, escaping backslashes and double quotes in it.
     */
    public static String quoteAndEscape(String text)
    {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

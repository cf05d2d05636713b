// Stand-in for the maker's runtime (trace): a named tracer that prints to standard output.
package com.prilavia.trace;

/**
 * A named tracer. Messages at or above the tracer's level are printed to standard output.
 */
public class Tracer
{
    /**
     * Trace levels, ALL lowest and OFF highest.
     */
    public enum Level
    {
        ALL(0), DEBUG(1), VERBOSE(2), INFO(3), WARNING(4), SEVERE(5), OFF(6);

        public final int val;

        Level(int val)
        {
            this.val = val;
        }
    }

    private final Level level;

    /**
     * True when the tracer's level lets debug messages through.
     */
    public boolean debug;

    public Tracer(String name, Level level)
    {
        this.level = level;
        this.debug = level.val <= Level.DEBUG.val;
    }

    public Level getLevel()
    {
        return level;
    }

    public void log(String message, Level messageLevel)
    {
        if (messageLevel.val > Level.ALL.val && messageLevel.val < Level.OFF.val && messageLevel.val >= level.val) {
            System.out.println(message);
        }
    }
}

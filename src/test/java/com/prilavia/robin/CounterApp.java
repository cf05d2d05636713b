package com.prilavia.robin;

/**
 * An app for the test systems: its public methods are its commands.
 */
public class CounterApp
{
    private int count;

    public int increment(int by)
    {
        count += by;
        return count;
    }

    public int count()
    {
        return count;
    }

    /**
     * True only once the count has been raised above 0.
     */
    public boolean ready()
    {
        return count > 0;
    }

    public String property(String name)
    {
        return java.lang.System.getProperty(name);
    }

    public String stats()
    {
        // Fields are separated by "|" and each name from its value by "^"; "empty" has no value.
        return "count^" + count + "|empty";
    }
}

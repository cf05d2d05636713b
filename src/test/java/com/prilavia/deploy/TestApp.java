package com.prilavia.deploy;

/**
 * An app that ModelIT has an XVM host; its public methods are its commands.
 */
public class TestApp
{
    public int add(int a, int b)
    {
        return a + b;
    }

    public String echo(String text)
    {
        System.out.println("echo: " + text);
        return text;
    }

    public void fail(String why)
    {
        throw new IllegalStateException(why);
    }
}

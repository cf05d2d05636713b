// Stand-in for the maker's runtime (interactive command framework): a command run by keyword.
package com.prilavia.tools.interactive.commands;

/**
 * A command that an interactive tool runs when a typed line starts with one of its keywords.
 */
public abstract class Command
{
    /**
     * Prints a command's messages: information to standard output, errors to standard error.
     */
    public static final class Console
    {
        private Console()
        {
        }

        public void info(String message)
        {
            System.out.println(message);
        }

        public void error(String message)
        {
            System.err.println(message);
        }

        /**
         * Prints the message, followed by the cause when the message does not already tell it.
         */
        public void error(String message, Throwable cause)
        {
            System.err.println(message);
            if (cause != null && (cause.getMessage() == null || message == null || !message.contains(cause.getMessage()))) {
                System.err.println("  " + cause);
            }
        }
    }

    private static final Console CONSOLE = new Console();

    /**
     * The words that start this command at the prompt, matched without regard to case.
     */
    public abstract String[] keywords();

    /**
     * Runs the command with the words typed after its keyword.
     */
    public abstract void run(String[] args);

    /**
     * Prints how to use the command.
     */
    public void help()
    {
        console().info(String.join(" | ", keywords()));
    }

    protected final Console console()
    {
        return CONSOLE;
    }

    protected final void error(String message, Throwable cause)
    {
        CONSOLE.error(message, cause);
    }
}

package com.prilavia.robin;

import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlText;

import java.util.StringTokenizer;

/**
 * Command defines the behaviour of a robin script command.
 *
 */
public abstract class Command {

    /**
     * The constructor fixes every field except the mock flag, which is set afterward through
     * mock(boolean).
     */
    private final Controller _controller;
    private final System _system;
    private final Script _script;
    private final int _lineNum;
    private final String _line;
    private boolean _mock;

    /**
     * Constructor
     * 
     * @param controller
     * @param system
     * @param script
     * @param lineNum
     * @param line
     */
    Command(Controller controller, System system, Script script, int lineNum, String line) {
        _controller = controller;
        _system = system;
        _script = script;
        _lineNum = lineNum;
        _line = line;
    }

    /**
     * Whether or not to mock this command when executed
     */
    final Command mock(boolean value) {
        // Returns this so the call can be chained after construction.
        _mock = value;
        return this;
    }

    /**
     * Returns the controller
     */
    final Controller controller() {
        return _controller;
    }

    /**
     * Returns the system
     */
    final System system() {
        return _system;
    }

    /**
     * Returns the script
     */
    final Script script() {
        return _script;
    }

    /**
     * Throws an error
     * 
     * @throws Error with the supplied message
     */
    final void error(String message) {
        // The message is traced before it is passed on to the controller's error. Callers treat
        // error as not returning, so nothing after it should depend on it continuing.
        _controller.traceForTroubleshooting("ERROR: " + message, Tracer.Level.SEVERE);
        _controller.error(message);
    }

    /**
     * Throws an error
     * 
     * @throws Error with the supplied message
     */
    final void error(String message, Throwable thrown) {
        _controller.traceForTroubleshooting("ERROR: " + message, Tracer.Level.SEVERE);
        _controller.error(message, thrown);
    }

    /**
     * Traces an info message
     */
    final void info(String message) {
        _controller.traceForTroubleshooting(message, Tracer.Level.INFO);
    }

    /**
     * Returns the command name
     */
    abstract String name();

    /**
     * Parses the supplied tokenizer for arguments
     * 
     * @param tokenizer
     *            tokenizer supplied with arguments
     * 
     * @return true to continue with remaining commands, false to break out
     */
    abstract boolean parse(StringTokenizer tokenizer);

    /**
     * Executes the command
     */
    abstract void execute();

    /**
     * Cleans up the command
     */
    abstract void cleanup();

    /**
     * @return true if mocking the command
     */
    public final boolean mock() {
        return _mock;
    }

    /**
     * @return the line number
     */
    public final int lineNum() {
        return _lineNum;
    }

    /**
     * @return the line
     */
    public final String line() {
        return _line;
    }

    /**
     * Extracts the remaining arguments in the specified tokenizer but accounts for double quotes to treat the remaining tokens as a single token
     * @return remaining arguments
     */
    protected final String[] getRemainingArgs(StringTokenizer tokenizer) {
        // Text inside double quotes stays together as a single argument.
        return UtlText.retokenizeWithQuotes(tokenizer, false);
    }
}

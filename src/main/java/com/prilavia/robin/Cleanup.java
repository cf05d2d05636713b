/*
 * Handles "cleanup [all]". When executed, it walks the current script's command list from last to
 * first and calls each command's cleanup. Without "all", commands marked as mocked are skipped;
 * with "all", every command in the list is cleaned up. A mocked cleanup command does nothing.
 */
package com.prilavia.robin;

import java.util.ListIterator;
import java.util.StringTokenizer;

final class Cleanup extends Command {

    private boolean all;

    Cleanup(Controller controller, System system, Script script, int lineNum, String line) {
        super(controller, system, script, lineNum, line);
    }

    private final void syntaxError(int lineNum) {
        error("Line " + lineNum + ": Syntax error: cleanup [all]");
    }

    @Override
    final String name() {
        return "cleanup";
    }

    @Override
    final boolean parse(StringTokenizer tokenizer) {
        // Check for "all" keyword
        if (tokenizer.hasMoreTokens()) {
            // Any single token other than "all" (case-insensitive) is a syntax error, and tokens
            // after it are not checked.
            if (!tokenizer.nextToken().equalsIgnoreCase("all"))
                syntaxError(lineNum());
            all = true;
        }
        return true;
    }

    @Override
    final void execute() {
        if (!mock()) {
            // listIterator() starts before the first element, so the first loop advances to the
            // end and the second can walk backwards.
            ListIterator<Command> iterator = script().commands().listIterator();
            while (iterator.hasNext())
                iterator.next(); // move to end
            while (iterator.hasPrevious()) {
                Command command = iterator.previous();
                if (all || !command.mock())
                    command.cleanup();
            }
        }
    }

    @Override
    final void cleanup() {
    }
}

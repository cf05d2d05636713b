/*
 * Handles the script line "assume <script> has run". Parse resolves the named script through the
 * system and checks that the file exists and that the words "has" and "run" follow it. It then
 * hands that file to the current script's parse. All of the work happens while parsing, so execute
 * and cleanup have nothing to do.
 */
package com.prilavia.robin;

import java.io.File;
import java.util.StringTokenizer;

final class Assume extends Command {

    Assume(Controller controller, System system, Script script, int lineNum, String line) {
        super(controller, system, script, lineNum, line);
    }

    private final void syntaxError(int lineNum) {
        error("Line " + lineNum + ": Syntax error: assume <script> has run");
    }

    @Override
    final String name() {
        return "assume";
    }

    @Override
    final boolean parse(StringTokenizer tokenizer) {
        // Parse out arguments
        if (!tokenizer.hasMoreTokens())
            syntaxError(lineNum());

        // The token is resolved by the system, so it is a script name rather than a path, and a
        // missing file is reported with the absolute path it resolved to.
        File scriptFile = system().getScriptFile(tokenizer.nextToken());
        if (!scriptFile.exists()) {
            error("Line " + lineNum() + "Script '" + scriptFile.getAbsolutePath() + " does not exist.");
        }

        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("has"))
            syntaxError(lineNum());
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("run"))
            syntaxError(lineNum());

        // Parse the referenced script as one that has already run
        script().parse(scriptFile, null, true);

        return false; // no further command processing needed
    }

    @Override
    final void execute() {
        // nothing to do
    }

    @Override
    final void cleanup() {
        // nothing to do
    }

}

/*
 * Handles "collect <command> from the <appName> app in the <xvmName> xvm record as <identifier>".
 * Parse checks each keyword in order, looks the XVM up in the system and derives a results
 * directory from the script and identifier. It rejects that directory if it already exists.
 * Execute sends the command to the named app on that XVM and splits the reply into records. Each
 * record is written as one small file in the results directory.
 */
package com.prilavia.robin;

import java.io.File;
import java.io.PrintWriter;
import java.util.StringTokenizer;

final class Collect extends Command {

    private String _command;
    private String _appName;
    private XVM _xvm;
    private File _resultsDir;
    
    Collect(
        Controller controller,
        System system,
        Script script,
        int lineNum,
        String line
        ) {
        super(controller, system, script, lineNum, line);
    }

    private final void syntaxError(
        int lineNum
        ) {
        // Shared by every grammar check in parse, so any missing token or wrong keyword reports
        // the full expected form.
        error("Line " + lineNum + ": Syntax error: collect <command> from the <appName> app in the <xvmName> xvm record as <identifier>");
    }

    @Override
    final String name() {
        return "collect";
    }

    @Override
    final boolean parse(
        StringTokenizer tokenizer
        ) {
        if (!tokenizer.hasMoreTokens())
            syntaxError(lineNum());
        // The command is a single token, so a command containing spaces cannot be collected with
        // this grammar.
        _command = tokenizer.nextToken();
        
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("from"))
            syntaxError(lineNum());

        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("the"))
            syntaxError(lineNum());
        if (!tokenizer.hasMoreTokens())
            syntaxError(lineNum());
        
        // Resolve appName
        _appName = tokenizer.nextToken();
        
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("app"))
            syntaxError(lineNum());

        // Resolve xvm
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("in"))
            syntaxError(lineNum());

        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("the"))
            syntaxError(lineNum());

        if (!tokenizer.hasMoreTokens())
            syntaxError(lineNum());
        String token = tokenizer.nextToken();
        // A null result means the name is not among the system's XVMs. The error names the system
        // by its home directory.
        _xvm = system().getXVM(token);
        if (_xvm == null) {
            error("Line " + lineNum() + ": XVM '" + token + "' is not configured in the '" + system().getHome().getName() + "' system");
        }

        // Expect xvm keyword
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("xvm"))
            syntaxError(lineNum());

        // Resolve results dir
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("record"))
            syntaxError(lineNum());

        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("as"))
            syntaxError(lineNum());

        if (!tokenizer.hasMoreTokens())
            syntaxError(lineNum());
        
        // Existing results are never overwritten. A second run with the same identifier is refused
        // at parse time, before anything executes.
        _resultsDir = system().getResultsDir(script(), tokenizer.nextToken());
        if (_resultsDir.exists()) {
            error("Line " + lineNum() + ": Results directory '" + _resultsDir + " already exists. Delete the existing directory or use a different run id (nv.robin.controller.run.id).");
        }
        return true;
    }

    @Override
    final void execute() {
        if (!mock()) {
            try {
                // perform command and write to output
                _resultsDir.mkdirs();
                // The command is sent using the XVM's name. The reply is a string that is parsed
                // below.
                String result = controller().remoteCommand(_xvm.name(), _appName, _command, true, 1);
                // Trimming first keeps surrounding whitespace or a trailing newline out of the
                // last value. StringTokenizer skips empty tokens, so "a^1||b^2" yields just two
                // records.
                StringTokenizer recordTokenizer = new StringTokenizer(result.trim(), "|");
                
                while(recordTokenizer.hasMoreTokens())
                {
                    String token = recordTokenizer.nextToken();
                    StringTokenizer fieldTokenizer = new StringTokenizer(token, "^");
                    // The text before the first "^" becomes the file name inside the results
                    // directory. PrintWriter creates or truncates that file, which needs the
                    // mkdirs call above to have made the directory. Example: "cpu^42|mem^7" writes
                    // a file "cpu" containing "42" and a file "mem" containing "7".
                    PrintWriter resultWriter = new PrintWriter(_resultsDir.getAbsolutePath() + File.separator + fieldTokenizer.nextToken()); 
                    try {
                        // A record with no "^", such as "idle", still produces its file, holding
                        // just an empty line.
                        resultWriter.println(fieldTokenizer.hasMoreTokens() ? fieldTokenizer.nextToken() : "");                        
                    }
                    finally {
                        resultWriter.close();
                    }
                }
            }
            catch(Exception e) {
                // Any failure, from the remote call or from writing a file, is reported with the
                // script line number and the exception text.
                error("Line " + lineNum() + ": Failed to collect stats [" + e.toString() + "].", e);
            }
        }
    }

    @Override
    final void cleanup() {
    }
}

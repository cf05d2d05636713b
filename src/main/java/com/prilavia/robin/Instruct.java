/*
 * Parses "instruct the <app> app in the <xvm> xvm to <command> [with <params>]" and sends the
 * command to that app through the controller's remote command channel. parse() checks each keyword
 * in order and resolves the XVM. It quotes and escapes every parameter that follows "with" and
 * joins them with spaces into _args. execute() appends these to the command unless _args holds the
 * "null" marker. An unreachable XVM can be tolerated if the controller is configured to allow it.
 */
package com.prilavia.robin;

import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlText;

import java.util.StringTokenizer;

final class Instruct extends Command 
{
	Instruct(final Controller controller, final System system, final Script script, final int lineNum, final String text) 
	{
		super(controller, system, script, lineNum, text);
	}

	private String _appName;
	private XVM _xvm;
	/**
	 * _command is the single token after "to"; everything after it is treated as optional
	 * parameters.
	 */
	private String _command;
	/**
	 * Either the space-joined, quoted parameters or the literal string "null" when there are none.
	 */
	private String _args;
	
	private final void syntaxError(final int lineNum)
	{
		error("Line " + lineNum + ": Syntax error: instruct the <appName> app in the <xvmName> xvm to <command> [with <params>]");
	}
	
	@Override final String name() { return "instruct"; }

	@Override final boolean parse(final StringTokenizer tok) 
	{
		if (!tok.hasMoreTokens() || !tok.nextToken().equalsIgnoreCase("the")) syntaxError(lineNum());		
		if (!tok.hasMoreTokens()) syntaxError(lineNum());
		_appName = tok.nextToken();
		if (!tok.hasMoreTokens() || !tok.nextToken().equalsIgnoreCase("app")) syntaxError(lineNum());		
		if (!tok.hasMoreTokens() || !tok.nextToken().equalsIgnoreCase("in")) syntaxError(lineNum());		
		if (!tok.hasMoreTokens() || !tok.nextToken().equalsIgnoreCase("the")) syntaxError(lineNum());		
		if (!tok.hasMoreTokens()) syntaxError(lineNum());
		String token = tok.nextToken();
		_xvm = system().getXVM(token);
		if (_xvm == null) error("Line " + lineNum() + ": XVM '" + token + "' is not configured in the '" + system().getHome().getName() + "' system");
		if (!tok.hasMoreTokens() || !tok.nextToken().equalsIgnoreCase("xvm")) syntaxError(lineNum());
		if (!tok.hasMoreTokens() || !tok.nextToken().equalsIgnoreCase("to")) syntaxError(lineNum());
		if (!tok.hasMoreTokens()) syntaxError(lineNum());
		_command = tok.nextToken();

		final String[] remainingArgs = getRemainingArgs(tok);
		
		int index = 0;
		// The first leftover token must be "with", and index moves past it whether or not it
		// matches. For "to reset with a b" the leftover tokens are [with, a, b], and the loop
		// below produces quoteAndEscape("a") + " " + quoteAndEscape("b").
		if (index < remainingArgs.length && !"with".equalsIgnoreCase(remainingArgs[index++])) syntaxError(lineNum());

		if (index < remainingArgs.length) {
			final StringBuilder sb = new StringBuilder();
			while (index < remainingArgs.length) {
				sb.append(UtlText.quoteAndEscape(remainingArgs[index++]));
				if (index < remainingArgs.length) sb.append(" ");
			}
			_args = sb.toString();
		}
		else {
			// This branch is also taken when "with" is given without any parameters, because index
			// is then equal to the array length.
			_args = "null";
		}
		
		return true;
	}

	@Override final void execute() 
	{
		if (!mock()) {
			try {
				// When parameters are present they are sent after the command, separated by one
				// space.
				final String result = controller().remoteCommand(_xvm.name(), _appName, _args.equalsIgnoreCase("null") ? _command : _command + " " + _args, true, 5);
				info("...completed (response: " + result + ")");
			}
			catch (final Exception ex) {
				// Only an unreachable XVM can be ignored, and only when the controller allows it.
				// Every other failure is reported together with the script line.
				if (ex instanceof XVMUnreachableException && controller().isTreatUnreachableXVMAsNonFatal()) {
					controller().trace("......xvm '" + _xvm.name() + "' is unreachable. configured to ignore...", Level.INFO);				
				}
				else {
					error("Line " + lineNum() + ": Failed to execute command [" + ex.toString() + "].", ex);
				}
			}
		}
	}

	@Override
	final void cleanup() {}
}

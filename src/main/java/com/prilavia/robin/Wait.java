/*
 * Parses and runs "wait until ..." lines, which poll an app on an XVM every five seconds until a
 * condition holds. The form "is <command>" leaves _value null and waits until the command's reply
 * is anything but "false". The form "<command> is <value>" waits until the reply equals the value,
 * ignoring case. execute picks its branch from _value, checks for script abort before each poll,
 * and stops early on an unreachable XVM when the controller tolerates that.
 */
package com.prilavia.robin;

import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlText;

import java.util.StringTokenizer;

final class Wait extends Command
{
    /*
     * "wait until the <appName> app in the <xvmName> xvm {is <command> | <command> is <value}" 
     */

    String _appName;
    XVM _xvm;
    String _command;
    /**
     * A null value here selects the "is <command>" form in execute.
     */
    String _value;
    String _args;

    Wait(
            Controller controller,
            System system,
            Script script,
            int lineNum,
            String line)
    {
        super(controller, system, script, lineNum, line);
    }

    private final void syntaxError(int lineNum)
    {
        error("Line " + lineNum + ": Syntax error: wait until the <appName> app in the <xvmName> xvm {is <command> | <command> is <value} [with <params>]}");
    }

    @Override
    final String name()
    {
        return "wait";
    }

    @Override
    final boolean parse(StringTokenizer tokenizer)
    {
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("until")) syntaxError(lineNum());
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("the")) syntaxError(lineNum());
        if (!tokenizer.hasMoreTokens()) syntaxError(lineNum());
        _appName = tokenizer.nextToken();
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("app")) syntaxError(lineNum());
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("in")) syntaxError(lineNum());
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("the")) syntaxError(lineNum());
        if (!tokenizer.hasMoreTokens()) syntaxError(lineNum());
        String token  = tokenizer.nextToken();
        _xvm = system().getXVM(token);
        if (_xvm == null) error("Line " + lineNum() + ": XVM '" + token + "' is not configured in the '" + system().getHome().getName() + "' system");
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("xvm")) syntaxError(lineNum());
        if (!tokenizer.hasMoreTokens()) syntaxError(lineNum());
        final String[] remainingArgs = getRemainingArgs(tokenizer);        
        int index = 0;
        if (index == remainingArgs.length) syntaxError(lineNum());
        // First form: "is running" sets _command to running and leaves _value null.
        if (remainingArgs[index].equalsIgnoreCase("is")) {
        	index ++;
        	if (index == remainingArgs.length) syntaxError(lineNum());
            _command = remainingArgs[index ++];
        }
        else {
            // Second form: "state is Started" sets _command to state and _value to Started. Both
            // the "is" and the value must be present.
            _command = remainingArgs[index ++];        
            if ((index == remainingArgs.length) || (!remainingArgs[index ++].equalsIgnoreCase("is"))) syntaxError(lineNum());
            if (index == remainingArgs.length) syntaxError(lineNum());
            _value = remainingArgs[index ++];        
        }
        // As in the other branches, the post-increment consumes the token, and only "with" may
        // start the trailing arguments.
        if ((index < remainingArgs.length) && (!"with".equalsIgnoreCase(remainingArgs[index ++]))) syntaxError(lineNum());        
        if (index < remainingArgs.length) {
        	final StringBuilder sb = new StringBuilder();
        	while (index < remainingArgs.length) {
        		sb.append(UtlText.quoteAndEscape(remainingArgs[index ++]));
        		if (index < remainingArgs.length) sb.append(" ");
        	}
        	_args = sb.toString();
        }
        else _args = "null";
        return true;
    }

    @Override
    final void execute()
    {
    	// mock() is re-evaluated on every pass. In mock mode the loop body never runs and the wait
    	// ends at once.
    	while (!mock())
    	{
    		// An abort of the script or an interrupt of the thread is checked before every poll,
    		// so a long wait can be stopped between sleeps.
    		if (script().aborted() || Thread.interrupted()) script().abortNow();
    		if (_value == null)
    		{
    			try
    			{
    	            controller().trace("......checking if " + _appName + " is " + _command + "...", Tracer.Level.INFO);
    	            final String res = controller().remoteCommand(
    	            		_xvm.name(), 
    	            		_appName, 
    	            		_args.equalsIgnoreCase("null") ? _command : (_command + " " + _args), 
    	            		true, 
    	            		1
    	            		);
	                // Any reply other than "false" (ignoring case and surrounding spaces) ends the
	                // wait, including an empty reply.
	                if (res.trim().equalsIgnoreCase("false")) {
	                    controller().trace("......app is not '" + _command + "' [returned false]...", Tracer.Level.INFO);
	                }
	                else {
	                    controller().trace("......done.", Tracer.Level.INFO);
	                    break;
	                }
    			}
    			catch(XVMUnreachableException e)
    			{
    				// Without the tolerate setting, an unreachable XVM is reported as an error
    				// instead of being polled again.
    				if (controller().isTreatUnreachableXVMAsNonFatal()) {
    				    controller().trace("......xvm '" + _xvm.name() + "' is unreachable. configured to ignore...", Tracer.Level.INFO);
    	    			break;
    				}
    				else error("Line " + lineNum() + ": " + e.toString() + ".", e);
    			}
    			catch(final Exception e)
    			{
    			    // Other failures in this form are only traced, and polling continues, so an
    			    // app that cannot yet answer is retried.
    			    controller().trace("......app is not '" + _command + "' [" + e.getMessage() + "]...", Tracer.Level.INFO);
    			}
    		}
    		else
    		{
    			controller().trace("......checking if " + _appName + " " + _command + " is '" + _value + "'...", Tracer.Level.INFO);
                try
                {
                    final String value = controller().remoteCommand(
                        _xvm.name(), 
                        _appName, 
                        _args.equalsIgnoreCase("null") ? _command : (_command + " " + _args), 
                        true, 
                        1
                        );
    				// Unlike the first form, the reply is not trimmed, so surrounding whitespace
    				// makes the values differ and polling goes on.
    				if (_value.equalsIgnoreCase(value))
    				{
    					controller().trace("......done.", Tracer.Level.INFO);
    					break;
    				}
    				controller().trace("......" + _appName + " " + _command + " is '" + value + "' not '" + _value + "'...", Tracer.Level.INFO);
    			}
    	        catch(Exception e)
    	        {
    	        	if ((e instanceof XVMUnreachableException) && 
    	        		controller().isTreatUnreachableXVMAsNonFatal()) {
        				controller().trace("......xvm '" + _xvm.name() + "' is unreachable. configured to ignore...", Tracer.Level.INFO);
        				break;
    	        	}
    	        	else {
        	            // In this form any other exception ends the wait with an error rather than
        	            // being retried.
        	            error("Line " + lineNum() + ": " + _appName + " " + _command + " returned error: [" + e.getMessage() + "].", e);
        	            break;
    	        	}                             
    	        }
    		}
    		// Reached only when no branch broke out: five seconds pass between polls.
    		controller().sleep(5000);
    	}
    }

    @Override
    final void cleanup()
    {    	
    }
}

/*
 * Shutdown script command: parse accepts only the bare keyword, and execute, unless the command is
 * mocked, cleans up every Launch command in the owning script in reverse list order.
 */
package com.prilavia.robin;

import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * Shutdown script command.
 */
final class Shutdown extends Command
{
	Shutdown(Controller controller, System system, Script script, int line, String cline)
	{
		super(controller, system, script, line, cline);
	}

	private final void syntaxError(int line)
	{
		error("Line " + line + ": Syntax error: shutdown");
	}

	/* (non-Javadoc)
	 * @see com.prilavia.robin.Command#name()
	 */
	@Override
	final String name()
	{
		return "shutdown";
	}
	
	/* (non-Javadoc)
	 * @see com.prilavia.robin.Command#parse(java.util.StringTokenizer)
	 */
	@Override
	final boolean parse(StringTokenizer stk)
	{
       // Any token after the keyword is reported as a syntax error.
       if(stk.hasMoreTokens())
       {
		   syntaxError(lineNum());
       }
	   return true;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.robin.Command#execute()
	 */
	@Override
	final void execute()
	{
		if(!mock())
		{
			// clean up launched commands in reverse order
			ListIterator<Command> iter = script().commands().listIterator();
			// Moves the iterator past the last command so the next loop can walk backwards; with
			// commands [launch A, launch B, shutdown], B is cleaned up before A.
			while(iter.hasNext())
			{
				iter.next();
			}
			while(iter.hasPrevious())
			{
				Command cmd = iter.previous();
				if(cmd instanceof Launch) 
				{
					cmd.cleanup();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.prilavia.robin.Command#cleanup()
	 */
	@Override
	final void cleanup()
	{
	}
}

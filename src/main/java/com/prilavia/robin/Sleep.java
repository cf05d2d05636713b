/*
 * Sleep script command: parse reads "for <n> seconds" into a whole-second interval, and execute
 * blocks the calling thread for that long unless the command is mocked.
 */
package com.prilavia.robin;

import java.util.StringTokenizer;

/**
 * Sleep instruction.
 */
final class Sleep extends Command
{
	private long _interval;

	Sleep(Controller controller, System system, Script script, int line, String cline)
	{
		super(controller, system, script, line, cline);
	}

	private final void syntaxError(int line)
	{
		error("Line " + line + ": Syntax error: sleep for <time> seconds");
	}

	/* (non-Javadoc)
	 * @see com.prilavia.robin.Command#name()
	 */
	@Override
	final String name()
	{
		return "sleep";
	}

	/* (non-Javadoc)
	 * @see com.prilavia.robin.Command#parse(java.util.StringTokenizer)
	 */
	@Override
	final boolean parse(StringTokenizer stk)
	{
		// The leading "sleep" keyword was already consumed by the script, so the first token here
		// must be "for".
		if(!stk.hasMoreTokens() || !stk.nextToken().equalsIgnoreCase("for"))
		{	
			syntaxError(lineNum());
		}

		if(!stk.hasMoreTokens())
		{
			syntaxError(lineNum());
		}
		// A non-numeric token makes parseInt throw NumberFormatException instead of reaching the
		// syntax check.
		_interval = Integer.parseInt(stk.nextToken());
		if(_interval < 0)
		{
			error("Line " + lineNum() + ": Sleep interval must be >= 0");
		}

		if(!stk.hasMoreTokens() || !stk.nextToken().equalsIgnoreCase("seconds"))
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
			try
			{
				// The multiplication is done in long because _interval is a long; "sleep for 5
				// seconds" gives 5000 ms.
				Thread.sleep(_interval * 1000);
			}
			catch(InterruptedException t)
			{
				// The interrupt flag is restored, so the script still sees the cancellation.
				Thread.currentThread().interrupt();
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

/*
 * Stop script command: parse reads "the <app> app in the <xvm> xvm" and resolves the XVM by name.
 * Execute sends "app_stop <app>" to that XVM through the controller unless the command is mocked.
 * Unlike start, there is no nowait option, and an unreachable XVM can be tolerated.
 */
package com.prilavia.robin;

import com.prilavia.trace.Tracer;

import java.util.StringTokenizer;

/**
 * Stop application script command.
 */
final class Stop extends Command
{
	 /**
	  * Application name taken from the token after "the"; it is sent verbatim in the stop request.
	  */
	 String _appName;
     private XVM _xvm;

	Stop(Controller controller, System system, Script script, int line, String cline)
	{
		super(controller, system, script, line, cline);
	}

	private final void syntaxError(int line)
	{
		error("Line " + line + ": Syntax error: stop the <appName> app in the <xvmName> xvm");
	}

	/* (non-Javadoc)
	 * @see com.prilavia.robin.Command#name()
	 */
	@Override
	final String name()
	{
		return "stop";
	}
	
	/* (non-Javadoc)
	 * @see com.prilavia.robin.Command#parse(java.util.StringTokenizer)
	 */
	@Override
	final boolean parse(StringTokenizer stk)
	{
        if(!stk.hasMoreTokens() || !stk.nextToken().equalsIgnoreCase("the"))
		{	
			syntaxError(lineNum());
		}

		if(!stk.hasMoreTokens())
		{
			syntaxError(lineNum());
		}
		_appName = stk.nextToken();

		// Token order is fixed, but the literal words are compared case-insensitively, so "STOP
		// THE a APP IN THE x XVM" parses too.
		if(!stk.hasMoreTokens() || !stk.nextToken().equalsIgnoreCase("app"))
		{	
			syntaxError(lineNum());
		}

		if(!stk.hasMoreTokens() || !stk.nextToken().equalsIgnoreCase("in"))
		{	
			syntaxError(lineNum());
		}

        if(!stk.hasMoreTokens() || !stk.nextToken().equalsIgnoreCase("the"))
		{	
			syntaxError(lineNum());
		}

		if(!stk.hasMoreTokens())
		{
			syntaxError(lineNum());
		}
		final String xvmName=  stk.nextToken();
        // A null result means the name is not a key in the system's XVM map, which is reported as
        // an error.
        _xvm = system().getXVM(xvmName);
        if(_xvm == null)
        {
            error("Line " + lineNum() + ": XVM '" + xvmName + "' is not configured in the '" + system().getHome().getName() + "' system");
        }

		if(!stk.hasMoreTokens() || !stk.nextToken().equalsIgnoreCase("xvm"))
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
				controller().remoteCommand(_xvm.name(), null, "app_stop " + _appName, true, 5);					
			}
			catch(Exception e)
			{
				// An unreachable XVM is only traced, letting the script go on, when the controller
				// is set to treat it as non-fatal; every other failure is reported with the line
				// number.
				if(e instanceof XVMUnreachableException && controller().isTreatUnreachableXVMAsNonFatal())
				{
					controller().trace("......xvm '" + _xvm.name() + "' is unreachable. configured to ignore...", Tracer.Level.INFO);
				}
				else 
				{
		            error("Line " + lineNum() + ": Failed to execute command [" + e.toString() + "].", e);	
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

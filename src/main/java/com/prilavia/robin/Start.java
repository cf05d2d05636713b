/*
 * Start script command: parse reads "the <app> app in the <xvm> xvm [nowait]" and resolves the XVM
 * name against the system's configured XVMs. Execute then sends an app_start request naming the
 * app and the nowait flag to that XVM through the controller. Mocked commands skip the remote
 * call.
 */
package com.prilavia.robin;

import java.util.StringTokenizer;

/**
 * Start application script command.
 */
final class Start extends Command
{
	private String _appName;
    private XVM _xvm;
	/**
	 * Set only when the optional trailing "nowait" appears; otherwise it stays false.
	 */
	private boolean _async;
	
	Start(Controller controller, System system, Script script, int line, String cline)
	{
		super(controller, system, script, line, cline);
	}

	private final void syntaxError(int line)
	{
		error("Line " + line + ": Syntax error: start the <appName> app in the <xvmName> xvm [nowait]");
	}

	/* (non-Javadoc)
	 * @see com.prilavia.robin.Command#name()
	 */
	@Override
	final String name()
	{
		return "start";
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
        // The lookup uses the exact name; an unknown name yields null and is reported along with
        // the name of the system home directory.
        _xvm = system().getXVM(xvmName);
        if(_xvm == null)
        {
            error("Line " + lineNum() + ": XVM '" + xvmName + "' is not configured in the '" + system().getHome().getName() + "' system");
        }

		if(!stk.hasMoreTokens() || !stk.nextToken().equalsIgnoreCase("xvm"))
		{	
			syntaxError(lineNum());
		}

        // Only a trailing "nowait" is accepted here; any other extra token is a syntax error.
        if(stk.hasMoreTokens())
        {
        	if(!stk.hasMoreTokens() || !stk.nextToken().equalsIgnoreCase("nowait"))
        	{	
        		syntaxError(lineNum());
        	}
        	_async = true;
        }
		return true;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.robin.Command#execute()
	 */
	@Override
	final void execute()
	{
		try
		{
			if(!mock())
			{
				// The async flag is sent as text, so "start the feed app in the x1 xvm nowait"
				// sends "app_start feed true".
				controller().remoteCommand(_xvm.name(), null, "app_start " + _appName + " " + _async, true, 5);
			}
		}
		catch(Exception e)
		{
            // Any exception from the remote call is reported with the script line number and the
            // cause.
            error("Line " + lineNum() + ": Failed to execute command [" + e.toString() + "].", e);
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

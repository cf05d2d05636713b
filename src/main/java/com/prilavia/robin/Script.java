package com.prilavia.robin;

import com.prilavia.ci.XRuntime;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlTailoring;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Represents a Robin script.
 */
public final class Script
{
	/**
	 * Adapts a plain Properties object to the property source interface, so key/value pairs given
	 * as a comma separated string can fill script parameters.
	 */
	private final class PropertiesPropSource implements UtlTailoring.PropertySource
	{
		final Properties props;

		PropertiesPropSource(Properties props)
		{
			this.props = props;
		}
		
		@Override
		public final String getValue(String key, String def)
		{
			return this.props.getProperty(key, def);
		}
	}

	/**
	 * Resolves a parameter from the supplied source first and falls back to environment
	 * substitution only when that source is null or has no value for the key.
	 */
	private final class ParameterResolver implements UtlTailoring.PropertySource
	{
		final UtlTailoring.PropertySource resolver;

		ParameterResolver(UtlTailoring.PropertySource resolver)
		{
			this.resolver = resolver;
		}

		@Override
		public final String getValue(String key, String def)
		{
			String value = resolver != null ? resolver.getValue(key, null) : null;
			// A null result from the primary source means "not found", so a key explicitly set
			// there always wins over the environment.
			return value == null ? UtlTailoring.ENV_SUBSTITUTION_RESOLVER.getValue(key, def) : value;
		}
	}

	private final Controller _controller;
	private final System _system;
	private final List<Command> _commands = new ArrayList<Command>();
	private int _current = -1;
	private volatile boolean _abort;
	// True while no run is in progress, so abort() before any run returns at once.
	private volatile boolean _done = true;
	private String _runId;

	Script(Controller controller, System system) throws Exception
	{
		if(controller == null)
		{
			throw new IllegalArgumentException("controller cannot be null");
		}
		if(system == null)
		{
			throw new IllegalArgumentException("system cannot be null");
		}

		_controller = controller;	
		_system = system;
		// The run id comes from a runtime property when set, otherwise from the current time.
		// Results directories are named after it.
		_runId = XRuntime.getValue("nv.robin.controller.run.id", new SimpleDateFormat("MM-dd-yyyy_hh-mm-ss").format(new Date()));
	}

	/**
	 * Maps the first token of a script line to its command, ignoring case. Returns null for an
	 * unknown word, which the caller reports as an error.
	 */
	private final Command createCommand(String commandStr, int line, String cline)
	{
		if(commandStr.equalsIgnoreCase("assume"))
		{
			return new Assume(_controller, _system, this, line, cline);
		}
		else if(commandStr.equalsIgnoreCase("provision"))
		{
			return new Provision(_controller, _system, this, line, cline);
		}
		else if(commandStr.equalsIgnoreCase("configure"))
		{
			return new Configure(_controller, _system, this, line, cline);
		}
		else if(commandStr.equalsIgnoreCase("deploy"))
		{
			return new Deploy(_controller, _system, this, line, cline);
		}
		else if(commandStr.equalsIgnoreCase("launch"))
		{
			return new Launch(_controller, _system, this, line, cline);
		}
		else if(commandStr.equalsIgnoreCase("start"))
		{
			return new Start(_controller, _system, this, line, cline);
		}
		else if(commandStr.equalsIgnoreCase("stop"))
		{
			return new Stop(_controller, _system, this, line, cline);
		}
		else if(commandStr.equalsIgnoreCase("instruct"))
		{
			return new Instruct(_controller, _system, this, line, cline);
		}
		else if(commandStr.equalsIgnoreCase("wait"))
		{
			return new Wait(_controller, _system, this, line, cline);
		}
		else if(commandStr.equalsIgnoreCase("validate"))
		{
			return new Validate(_controller, _system, this, line, cline);
		}
		else if(commandStr.equalsIgnoreCase("sleep"))
		{
			return new Sleep(_controller, _system, this, line, cline);
		}
		else if(commandStr.equalsIgnoreCase("collect"))
		{
			return new Collect(_controller, _system, this, line, cline);
		}
		else if(commandStr.equalsIgnoreCase("shutdown"))
		{
			return new Shutdown(_controller, _system, this, line, cline);
		}
		else if(commandStr.equalsIgnoreCase("cleanup"))
		{
			return new Cleanup(_controller, _system, this, line, cline);
		}
		return null;
	}

	/**
	 * Runs commands after the last completed one. A negative icount runs to the end; otherwise at
	 * most icount commands run, e.g. icount 2 with _current at 0 runs commands 1 and 2.
	 */
	private final void execute(int icount, String runId)
	{
		try
        {
			_controller.trace("", Tracer.Level.INFO);
			_controller.trace("Script execute (runId=" + runId + ")", Tracer.Level.INFO);
			for(int i = _current + 1; i < _commands.size(); i++)
			{
				// The post-decrement counts down one per command; once it reaches zero the loop
				// stops before running another.
				if(icount >= 0 && (icount-- <= 0)) break;
				// The abort flag is checked between commands only, so a command already running
				// finishes before the abort takes effect.
				if(_abort)
				{
					abortNow();
				}
				Command cmd = _commands.get(i);
				_controller.trace("..." + cmd.lineNum() + ":" + cmd.line() + (cmd.mock() ? " (previously run)" : "") + "...", Tracer.Level.INFO);
				cmd.execute();
				// Advanced only after the command returns, so a failing command stays next in line
				// and runs again on the following call.
				_current = i;
			}
			_controller.trace("Done.\n", Tracer.Level.INFO);		
        }
		catch(ControllerError ce)
		{
			throw ce;
		}
		catch(Throwable t)
        {
            _controller.error("Failure encountered while executing the script file [" + t.toString() + "]", t);
        }
	}

	final void abortNow()
	{
		_controller.traceForTroubleshooting("ERROR: aborted", Tracer.Level.SEVERE);
		throw new AbortedError();
	}

	/**
	 * Reads the script line by line, skipping comment lines and blank lines. Parameters are
	 * substituted before the line is parsed.
	 */
	final void parse(File file, UtlTailoring.PropertySource sub, boolean mock)
	{
		final ParameterResolver resolvers = new ParameterResolver(sub);
		try
        {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try
            {
	            String cline = null;
	            int line = 0;
	            _controller.trace("", Tracer.Level.INFO);
	            _controller.trace("Script parse", Tracer.Level.INFO);
	            while((cline = reader.readLine()) != null)
	            {
	            	if(_abort)
					{
						abortNow();
					}
	            	
					// Counted before the comment check so reported line numbers match physical
					// lines in the file, comments and blanks included.
					++line;
                    cline = cline.trim();
					// The comment test runs on the trimmed raw text, before substitution, so a
					// parameter that expands to "//" or "#" does not turn its line into a comment.
					if(!cline.startsWith("//") && !cline.startsWith("#"))
					{
						cline = UtlTailoring.substitute(cline, resolvers);
						// Checked after substitution because a line made only of parameters can
						// expand to nothing.
						if(cline.length() > 0)
						{
							_controller.trace("..." + line + ":" + cline + "...", Tracer.Level.INFO);
		                    parseCommandLine(cline, line, mock);
						}
					}
                }
            }
            catch(ControllerError ce)
			{
				throw ce;
			}
            catch(Throwable t)
            {
                _controller.error("Failure encountered while parsing the script file '" + file.getAbsolutePath() + "' [" + t.toString() + "]", t);
            }
            finally
            {
                try
                {
                    reader.close();
                }
                catch(IOException ignore)
                {
                }
            }
        }
        catch(FileNotFoundException fnfe)
        {
            _controller.error("Script file '" + file.getAbsolutePath() + "' does not exist.");
        }
	}
	
	public final List<Command> commands()
	{
		return _commands;	
	}
	
	/**
	 * The index pointing to the next command that will be executed.
	 * 
	 * @return The current command pointer.
	 */
	public final int current()
	{
		return _current + 1;
	}

	/**
	 * Resets the next command pointer to the first command in the script.
	 */
	public final void rewind()
	{
		_current = -1;	
	}

	/**
	 * Clears the script, removing all commands.
	 */
	public final void clear()
	{
		_commands.clear();
		_current = -1;
	}
	
	/**
	 * Truncates the script at the command specified, discarding the command and all 
	 * that follow.
	 * 
	 * @param pos The position at which to truncate the script.
	 */
	public final void truncate(int pos)
	{
		if(pos < 0) throw new IllegalArgumentException("pos must be >= 0");
		while(_commands.size() > pos)
		{
			_commands.remove(_commands.size() - 1);
		}
		// Keeps the pointer inside the shortened list; truncating to 0 sets it back to -1, so the
		// next run starts from the first command.
		_current = Math.min(_current, _commands.size() - 1);
	}

	/**
	 * Parses the specified command line, and if successfully parsed the command 
	 * will be added to this script. If the command is unknown a script error will
	 * result, and the command won't be added to the script.
	 * <p>
	 * The optional lineNum can be specified to hint as to what line number the command
	 * is reported to have appear on in the script. 
	 * 
	 * @param line The command line to parse.
	 * @param lineNum An optional line number hint.
	 * @param mock True if the command was run previously, false otherwise. 
	 * @return This script
	 */
	public final Script parseCommandLine(String line, int lineNum, boolean mock)
	{
        StringTokenizer stk = new StringTokenizer(line, " ");
        if (stk.hasMoreTokens())
        {
			final String nextToken = stk.nextToken();
			// When no line number is given (negative), the new command takes the previous
			// command's number plus one, or 0 for an empty script.
			int ln = lineNum >= 0 ? lineNum : _commands.size() > 0 ? _commands.get(_commands.size() - 1).lineNum() + 1: 0;
			Command nextCommand = createCommand(nextToken, ln, line);
            if(nextCommand != null)
            {
				if(nextCommand.mock(mock).parse(stk))
				{
					_commands.add(nextCommand);
				}
            }
            else
			{
                // The message shows the lineNum as passed, which can be negative, not the derived
                // ln.
                _controller.error("Line " + lineNum + ": Unknown script command '" + nextToken + "'.");
			}
        }
		return this;
	}

	/**
	 * Parses a script from the specified filename. Note that the filename is expected to be
	 * a filename that can be found (and parsed by) the System object used to create this Script
	 * instance.
	 * 
	 * @param filename The filename from which to parse the script.
	 * @param sub A parameter resolver to resolve parameters that appear in the script. 
	 * @return This script.
	 */
	public final Script parseFromFile(String filename, UtlTailoring.PropertySource sub)
	{
		File scriptFile = _system.getScriptFile(filename);
		if(!scriptFile.exists())
		{
			_controller.error("Script '" + scriptFile.getAbsolutePath() + "' does not exist.");
		}
		_controller.trace("Script=" + scriptFile.getAbsolutePath() + " [runId = " + _runId + "]", Tracer.Level.INFO);
		// Existing commands are dropped but _current is left as it is.
		_commands.clear();
        parse(scriptFile, sub, false);
		return this;
	}

	/**
	 * Parses a script from the specified filename, resolving script parameters from the
	 * given key/value pairs.
	 * 
	 * @param filename The filename from which to parse the script.
	 * @param csv A comma delimited string of key/value pairs used to fill in script parameters.
	 * @return This script.
	 */
	public final Script parseFromFile(String filename, String csv) throws IOException
	{
		// The literal string "null" is treated the same as no parameters.
		if(csv == null || csv.equalsIgnoreCase("null"))
		{
			return parseFromFile(filename);
		}
		else 
		{
			Properties props = new Properties();
			StringTokenizer st = new StringTokenizer(csv, ",");
			while(st.hasMoreTokens())
			{
				String nextToken = st.nextToken().trim();
				int idx = nextToken.indexOf('=');
				// Rejects tokens with no '=', an empty key ("=x") or an empty value ("x="). Key
				// and value are trimmed afterwards.
				if(idx <= 0 || idx >= (nextToken.length() - 1))
				{
					throw new IllegalArgumentException("'" + nextToken + "' is not a valid key value pair (must be of the form key=value)");
				}

				String key = nextToken.substring(0, idx).trim();
				String value = nextToken.substring(idx + 1).trim();
				props.setProperty(key, value);
			}
			return parseFromFile(filename, new PropertiesPropSource(props));
		}
	}
	
	/**
	 * Parses a script from the specified filename.
	 * 
	 * @param filename The filename from which to parse the script.
	 * @return This script.
	 */
	public final Script parseFromFile(String filename)
	{
		return parseFromFile(filename, (UtlTailoring.PropertySource)null);
	}

	/**
	 * Executes the requested number of commands in the script starting at the script next command. 
	 * 
	 * @param icount The number of commands to execute.
	 */
	public final void run(int icount)
	{
		// Cleared before each run so abort() waits until this run has ended.
		_done = false;
		try
		{
			execute(icount, _runId);
		}
		catch(AbortedError ae)
		{
			cleanup();		
			_controller.trace("Aborted.", Tracer.Level.WARNING);
		}
		catch(Error e)
		{
			cleanup();
			throw e;
		}
		finally
		{
			// Always signals completion, including on failure, so a thread blocked in abort() is
			// released.
			synchronized(this)
			{
				_done = true;
				notifyAll();
			}
		}
	}

	/**
	 * Executes the script from the next command. 
	 */
	public final void run()
	{
		run(-1);
	}
	
	/**
	 * Aborts a running script causing it to quit, and cleanup.
	 */
	public final void abort()
	{
		synchronized(this)
		{
			_controller.trace("Aborting...", Tracer.Level.WARNING);
			_abort = true;
			// Loops on the flag to survive spurious wakeups and interrupts, which are ignored.
			while(!_done)
			{
				try
				{
					wait();
				}
				catch(InterruptedException ignore)
				{
				}
			}
		}
	}
	
	/**
	 * Returns true if the script has been aborted.
	 * 
	 * @return True if the script has been aborted, false otherwise.
	 */
	public final boolean aborted()
	{
		return _abort;
	}
	
	/**
	 * Cleanup.
	 */
	public final void cleanup()
	{
		_controller.trace("...0:cleanup...", Tracer.Level.INFO);		
		// Runs a fresh Cleanup command with line 0, separate from any cleanup command in the
		// script.
		new Cleanup(_controller, _system, this, 0, "cleanup").execute();
	}
	
	public String getRunId()
	{
		return _runId;
	}
}

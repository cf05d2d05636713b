/*
 * Parses "launch the <xvm> xvm [on numa node <n>]", starts that XVM's server with the external
 * rbnlaunch script unless it already answers, and then asks it for its application list. execute()
 * first probes the server. An unreachable result is what triggers the launch, after which the
 * launch script's output is traced and its exit code is checked. The comma-separated "app_list"
 * reply fills _apps and sets _launched. Other code reads these through launched(), apps() and
 * xvmName(). cleanup() stops only a server that reached the launched state, sending "kill" and
 * then polling until the server no longer answers.
 */
package com.prilavia.robin;

import com.prilavia.trace.Tracer.Level;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

final class Launch extends Command 
{
	Launch(final Controller controller, final System system, final Script script, final int lineNum, final String text) 
	{
		super(controller, system, script, lineNum, text);
	}
	
	private String _sshUser;
	private String _sshKeyFile;	
	/**
	 * Set only after the app list has been fetched. It decides whether cleanup() tries to stop the
	 * XVM.
	 */
	private boolean _launched;
	/**
	 * Holds the validated NUMA node number as text, or null when none was given.
	 */
	private String _numaNode;
	/**
	 * Collects the application names returned by "app_list". The same list object is returned by
	 * apps().
	 */
	private List<String> _apps = new ArrayList<String>();
	
	/**
	 * Builds the rbnlaunch argument list: mode, run dir, XVM name, the fixed word "server", the
	 * NUMA node or "default", and the ssh details for remote hosts.
	 */
	private final ProcessBuilder createLauncher()
	{
		if (!_xvm.host().equals(".") && (_sshUser == null || _sshKeyFile == null)) error("ssh user and key file needs to be provided for remote execution");
		
		final List<String> command = new ArrayList<String>();
		command.add(controller().resolveScript("rbnlaunch"));
		command.add(_xvm.host().equals(".") ? "sh" : "ssh");
		command.add(_xvm.runDir());
		command.add(_xvm.name());
		command.add("server");
		command.add(_numaNode != null ? _numaNode : "default");
		
		if (!_xvm.host().equals(".")) {
			command.add(_sshUser + "@" + _xvm.host());
			command.add(_sshKeyFile);
			command.add(String.valueOf(_xvm.sshPort()));
		}
		
		final ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(true);
		
		return pb;
	}

	private XVM _xvm;
	
	private final void syntaxError(int lineNum)
	{
		error("Line " + lineNum + ": Syntax error: launch the <xvmName> xvm [on numa node <n>]");		
	}
	
	@Override final String name() { return "launch"; }

	@Override final boolean parse(final StringTokenizer tok) 
	{
		_sshUser = controller().getSshUser();
		_sshKeyFile = controller().getSshKeyFile();
		
		if (!tok.hasMoreTokens() || !tok.nextToken().equalsIgnoreCase("the")) syntaxError(lineNum());		
		if (!tok.hasMoreTokens()) syntaxError(lineNum());
		String token = tok.nextToken();
		_xvm = system().getXVM(token);
		if (_xvm == null) error("Line " + lineNum() + ": XVM '" + token + "' is not configured in the '" + system().getHome().getName() + "' system");
		if (!tok.hasMoreTokens() || !tok.nextToken().equalsIgnoreCase("xvm")) syntaxError(lineNum());
		// Any token after "xvm" must begin the optional "on numa node <n>" clause.
		if (tok.hasMoreTokens()) {
			if (!tok.nextToken().equalsIgnoreCase("on")) syntaxError(lineNum());
			if (!tok.hasMoreTokens() || !tok.nextToken().equalsIgnoreCase("numa")) syntaxError(lineNum());
			if (!tok.hasMoreTokens() || !tok.nextToken().equalsIgnoreCase("node")) syntaxError(lineNum());
			if (!tok.hasMoreTokens()) syntaxError(lineNum());
			_numaNode = tok.nextToken();
			// The parsed value is discarded. This call only checks that the token is an integer,
			// throwing NumberFormatException otherwise, for example for "two".
			Integer.parseInt(_numaNode);
		}

		return true;
	}

	@Override final void execute() 
	{
		try {
			if (!mock()) {
				// check that the server is not already running; launch it only if it is unreachable
				try {
					// A successful reply means the server is already up, so the command fails
					// instead of starting a second instance.
					controller().remoteCommand(_xvm.name(), null, null, false, false, 0);
					error("Launch failed [server '" + _xvm.name() + "' is already running]", null);
				}
				catch(final XVMUnreachableException ex) {
					final ProcessBuilder pb = createLauncher();
					
					final Process process = pb.start();
					// Reads the script's merged output until end of stream and then waits for it
					// to exit.
					try (final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
						String line; while((line = br.readLine()) != null) controller().traceForTroubleshooting(line, Level.INFO);
					}
					
					while(true) {
						try {
							process.waitFor(); break;
						} 
						catch (final InterruptedException ie) {}
					}
					
					if (process.exitValue() != 0) error("Launch failed [exit code '" + process.exitValue() + "']");
					// After a zero exit code the server is probed again. If it is still
					// unreachable, the exception escapes this catch block to the outer handler.
					controller().remoteCommand(_xvm.name(), null, null, false, true, 0);
				}
			}

			try {
				// This request is sent in mock mode as well, since it sits outside the mock check.
				// A reply "a,b" adds "a" and "b" to _apps.
				final StringTokenizer tok = new StringTokenizer(controller().remoteCommand(_xvm.name(), null, "app_list", true, 0), ",");
				while (tok.hasMoreTokens()) {
					_apps.add(tok.nextToken());
				}
				_launched = true;
			}
			catch (final XVMUnreachableException ex2) {
				// An unreachable server leaves _launched false. It fails a fresh launch unless the
				// controller is configured to ignore it; an already launched (mock) one is skipped.
				if (controller().isTreatUnreachableXVMAsNonFatal()) {
					controller().trace("......server '" + _xvm.name() + "' is unreachable. configured to ignore...", Level.INFO);				
				}
				else if (!mock()) throw ex2;
				
			}
		}
		catch(final Exception ex) {
			error("Launch failed [" + ex.toString() + "]", ex);
		}
	}
	
	final String xvmName() {
		return _xvm.name();
	}
	
	final boolean launched() {
		return _launched;
	}
	
	final List<String> apps() {
		return _apps;
	}

	@Override
	final void cleanup() 
	{
		if (_launched) {
			controller().trace("......stopping XVM '" + _xvm.name() + "'...", Level.INFO);
			try {
				// After "kill", the XVM is probed up to five times, one second apart. The first
				// probe that throws is taken as proof that the server has stopped.
				controller().remoteCommand(_xvm.name(), null, "kill", false, 0);
				for (int i=0; i < 5; i++) {
					try {
						controller().remoteCommand(_xvm.name(), null, null, false, 0);
					} 
					catch(final Exception notrunning) {
						controller().trace("......XVM stopped successfully [" + notrunning.getMessage() + "].", Level.INFO);
						return;
					}
					controller().trace("......waiting for XVM to stop...", Level.INFO);
					controller().sleep(1000);
				}
				// Reached only if all five probes still got a reply. The warning is traced rather
				// than thrown, so cleanup never fails the script.
				controller().trace("......WARNING: Failed to stop the '" + _xvm.name() + "' XVM [?]", Level.WARNING);
			}
			catch(final Exception ex) {
				controller().trace("......WARNING: Failed to stop the '" + _xvm.name() + "' XVM [" + ex.toString() + "]", Level.WARNING);				
			}
		}
	}
}

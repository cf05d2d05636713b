/*
 * Parses a "deploy to the <xvm> xvm" or "deploy to all xvms" script line and pushes the system's
 * jars and resources to the chosen XVMs with the external rbndeploy script. parse() captures the
 * controller's ssh user and key file and resolves the target XVM, leaving _xvm null for "all".
 * execute() refuses any XVM not marked provisioned, then runs the script built by
 * createDeployer(). The script's merged output goes to the troubleshooting trace, and a non-zero
 * exit code fails the command.
 */
package com.prilavia.robin;

import com.prilavia.trace.Tracer.Level;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

final class Deploy extends Command
{
	Deploy(final Controller controller, final System system, final Script script, final int lineNum, final String text) 
	{
		super(controller, system, script, lineNum, text);
	}
	
	private String _sshUser;
	private String _sshKeyFile;
	
	/**
	 * Builds the rbndeploy argument list; a host of "." means local execution, which needs no ssh
	 * credentials.
	 */
	private final ProcessBuilder createDeployer()
	{
		if (!_xvm.host().equals(".") && (_sshUser == null || _sshKeyFile == null)) error("ssh user and key file needs to be provided for remote execution");
		
		final List<String> command = new ArrayList<String>();
		
		command.add(controller().resolveScript("rbndeploy"));
		// The second argument tells the script whether to run locally through sh or remotely
		// through ssh.
		command.add(_xvm.host().equals(".") ? "sh" : "ssh");
		command.add(_xvm.runDir());
		command.add(system().getJarsDir().getAbsolutePath());
		// The literal "none" stands in for the resources path when the system has no resources
		// directory.
		command.add(system().getResourcesDir().exists() ? system().getResourcesDir().getAbsolutePath() : "none");
		command.add(controller().getDistributionPlatform());
		
		// Only remote runs append user@host, the key file and the ssh port, so local runs pass
		// exactly six arguments.
		if (!_xvm.host().equals(".")) {
			command.add(_sshUser + "@" + _xvm.host());
			command.add(_sshKeyFile);
			command.add(String.valueOf(_xvm.sshPort()));
		}
		
		final ProcessBuilder pb = new ProcessBuilder(command);
		// Merges stderr into stdout so that the single reader in execute() drains all of the
		// script's output.
		pb.redirectErrorStream(true);
		
		return pb;
	}

	private XVM _xvm;
	
	private final void syntaxError(final int lineNum)
	{
		error("Line " + lineNum + ": Syntax error: deploy to the <xvmName> xvm | to all xvms>");		
	}
	
	@Override final String name() {	return "deploy"; }

	@Override final boolean parse(final StringTokenizer tok) 
	{
		// The credentials are read at parse time, so later changes on the controller do not affect
		// this command.
		_sshUser = controller().getSshUser();
		_sshKeyFile = controller().getSshKeyFile();

		if (!tok.hasMoreTokens() || !tok.nextToken().equalsIgnoreCase("to")) syntaxError(lineNum());		

		String token = tok.nextToken();
		
		if (token.equals("the")) {
			if (!tok.hasMoreTokens()) syntaxError(lineNum());
			token = tok.nextToken();
			_xvm = system().getXVM(token);
			if (_xvm == null) error("Line " + lineNum() + ": XVM '" + token + "' is not configured in the '" + system().getHome().getName() + "' system");
			if (!tok.hasMoreTokens() || !tok.nextToken().equalsIgnoreCase("xvm")) syntaxError(lineNum());
		}
		else if (token.equals("all")) {
			if (!tok.hasMoreTokens() || !tok.nextToken().equalsIgnoreCase("xvms")) syntaxError(lineNum());
		}
		else {
			syntaxError(lineNum());			
		}
		
		return true;
	}

	@Override final void execute() 
	{
		try {
			// A null XVM means "all xvms": each configured XVM is set in turn and this method
			// recurses once per XVM. Afterwards _xvm is null again.
			if (_xvm == null) {
				for (final XVM xvm : system().getXVMs()) {
					_xvm = xvm;
					execute();
				}
				_xvm = null;
				return;
			}
			
			// The provisioned flag is set by a successful provision command, so that command must
			// run first in the script.
			if (!_xvm.provisioned()) error("Cannot deploy '" + _xvm.name() + "' [XVM has not been provisioned]");
			if (!mock()) {
				controller().trace("......deploying to '" + _xvm.name() + "' ('" + _xvm.toString() + "')...", Level.INFO);		
				
				final ProcessBuilder pb = createDeployer();
				
				final Process process = pb.start();
				// Reads the output until end of stream, which happens when the script closes it,
				// before waiting for the exit code.
				try (final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line; while((line = br.readLine()) != null) controller().traceForTroubleshooting(line, Level.INFO);
				}
				catch (final Exception readFailure) {
					// On a read failure the child process is killed before the exception reaches
					// the outer handler.
					process.destroy(); throw readFailure;
				}
				
				// An interrupt is swallowed and the wait is retried, so an exit code is always
				// available after this loop.
				while(true) {
					try {
						process.waitFor(); break;
					} 
					catch (final InterruptedException ie) {}
				}
				
				if (process.exitValue() != 0) error("Deploy failed [exit code '" + process.exitValue() + "']");					
			}
		}
		catch(final Exception ex) {
			// Any failure, including start or I/O errors, is reported as a deploy failure that
			// keeps the original cause.
			error("Deploy failed [" + ex.toString() + "]", ex);
		}
	}

	@Override
	final void cleanup() {}
}

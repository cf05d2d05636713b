/*
 * Parses "provision the <xvm> xvm" or "provision all xvms" and prepares each target XVM by running
 * the external rbnprep script with the controller's distribution file. parse() captures the ssh
 * credentials and the distribution file, and resolves the XVM, leaving it null for "all".
 * execute() runs the script, traces its merged output and checks its exit code. It then marks the
 * XVM provisioned, which is the flag Deploy requires before it will deploy.
 */
package com.prilavia.robin;

import com.prilavia.trace.Tracer.Level;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

final class Provision extends Command 
{
	Provision(final Controller controller, final System system, final Script script, final int lineNum, final String text) 
	{
		super(controller, system, script, lineNum, text);
	}

	private String _sshUser;
	private String _sshKeyFile;
	/**
	 * The distribution file is split into its directory and its name when the script's arguments
	 * are built.
	 */
	private File _distribution;
	private XVM _xvm;
	
	private final void syntaxError(final int lineNum)
	{
		error("Line " + lineNum + ": Syntax error: provision all xvms | the <xvmName> xvm");		
	}
	
	private final ProcessBuilder createProvisioner()
	{
		if (!_xvm.host().equals(".") && (_sshUser == null || _sshKeyFile == null)) error("ssh user and key file needs to be provided for remote execution");
		
		final List<String> command = new ArrayList<String>();
		
		command.add(controller().resolveScript("rbnprep"));
		command.add(_xvm.host().equals(".") ? "sh" : "ssh");
		// A bare file name such as "dist.tar.gz" has no parent, so the current working directory's
		// absolute path is passed instead.
		command.add((_distribution.getParent() == null ? new File(".") : _distribution.getParentFile()).getAbsolutePath());
		command.add(_distribution.getName());
		command.add(_xvm.runDir());
		
		// Remote hosts add user@host, the key file and the ssh port after the three path
		// arguments.
		if (!_xvm.host().equals(".")) {
			command.add(_sshUser + "@" + _xvm.host());
			command.add(_sshKeyFile);
			command.add(String.valueOf(_xvm.sshPort()));
		}
		
		final ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(true);
		
		return pb;
	}

	@Override	final String name() { return "provision"; }

	@Override final boolean parse(final StringTokenizer tok) 
	{
		_sshUser = controller().getSshUser();
		_sshKeyFile = controller().getSshKeyFile();
		_distribution = controller().getDistribution();

		// Unlike deploy there is no "to": the first token must be either "the" or "all".
		if (!tok.hasMoreTokens()) syntaxError(lineNum());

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
			// A null XVM means "all xvms": this recurses once per configured XVM, then leaves _xvm
			// null again.
			if (_xvm == null) {
				for (final XVM xvm : system().getXVMs()) {
					_xvm = xvm;
					execute();
				}
				_xvm = null;
				return;
			}
			
			if (!mock()) {
				controller().trace("......provisioning '" + _xvm.name() + "' ('" + _xvm.toString() + "')...", Level.INFO);		
				final ProcessBuilder pb = createProvisioner();
				
				final Process process = pb.start();
				// Drains all of the script's output before waiting for it, with stderr already
				// merged into the same stream.
				try (final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line; while((line = br.readLine()) != null) controller().traceForTroubleshooting(line, Level.INFO);
				}
				
				// Interrupts are ignored, so the thread waits until the provisioning process has
				// really exited.
				while(true) {
					try {
						process.waitFor(); break;
					} 
					catch (final InterruptedException ie) {}
				}
				
				if (process.exitValue() != 0) error("Provision failed [exit code '" + process.exitValue() + "']");					
			}
			
			// This line is also reached in mock mode, so a mock run still lets a later deploy pass
			// its provisioned check.
			_xvm.provisioned(true);
		}
		catch(final Exception ex) {
			// Start, I/O and exit-code failures are all reported as provision failures that keep
			// the original exception.
			error("Provision failed [" + ex.toString() +"]", ex);
		}
	}

	@Override final void cleanup() {}
}

/*
 * Handles "configure all xvms" or "configure the <xvmName> xvm". Parse records the scope and reads
 * the ssh user and key file from the controller. Execute refuses XVMs that have not been
 * provisioned, then runs the rbnconfig script once per XVM. Before each run it generates the XVM's
 * xcs, environment and JVM-parameter files and passes their paths as arguments. The script's
 * merged output is traced line by line, and a nonzero exit code is reported as a failure.
 */
package com.prilavia.robin;

import com.prilavia.trace.Tracer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

final class Configure extends Command {

    private XVM _xvm;
    private String _sshUser;
    private String _sshKeyFile;

    Configure(Controller controller, System system, Script script, int lineNum, String line) {
        super(controller, system, script, lineNum, line);
    }

    /**
     * A host of "." means the XVM runs locally. Any other host needs both an ssh user and a key
     * file.
     */
    private final ProcessBuilder createConfigurer(XVM xvm) throws Exception {

        if (!xvm.host().equals(".") && (_sshUser == null || _sshKeyFile == null)) {
            error("ssh user and key file needs to be provided for remote execution");
        }

        // Generate xcs
        File xcsFile = system().prepareXcsFile(xvm);

        // Generate environment file for the system, environment and host being prepared
        File envFile = xvm.prepareEnvironmentFile();
        File jvmParamsFile = xvm.prepareJVMParamsFile();

        // Assemble the configure command
        List<String> command = new ArrayList<>();
        // Argument order is script, mode ("sh" locally, "ssh" remotely), run directory, xcs
        // directory, xcs file name, environment file, and then the JVM params file or "default"
        // when none was prepared. Remote runs append user@host, the key file and the ssh port; for
        // host "h1" and user "u" that gives "u@h1".
        command.add(controller().resolveScript("rbnconfig"));
        command.add(xvm.host().equals(".") ? "sh" : "ssh");
        command.add(xvm.runDir());
        command.add(xcsFile.getParent());
        command.add(xcsFile.getName());
        command.add(envFile.getAbsolutePath());
        command.add(jvmParamsFile!=null ? jvmParamsFile.getAbsolutePath() : "default");
        if (!xvm.host().equals(".")) {
            command.add(_sshUser + "@" + xvm.host());
            command.add(_sshKeyFile);
            command.add(String.valueOf(xvm.sshPort()));
        }
        ProcessBuilder pb = new ProcessBuilder(command);
        // Stderr is merged into stdout so the single reader in execute captures both streams.
        pb.redirectErrorStream(true);

        return pb;
    }

    private final void syntaxError(int lineNum) {
        error("Line " + lineNum + ": Syntax error: configure all xvms | the <xvmName> xvm");
    }

    @Override
    final String name() {
        return "configure";
    }

    @Override
    final boolean parse(StringTokenizer tokenizer) {

        // The ssh settings are captured at parse time and used later by createConfigurer for
        // remote hosts.
        _sshUser = controller().getSshUser();
        _sshKeyFile = controller().getSshKeyFile();

        if (!tokenizer.hasMoreTokens())
            syntaxError(lineNum());

        // Check scope
        String token = tokenizer.nextToken();
        // The scope words "the" and "all" are matched case-sensitively, while "xvm" and "xvms" are
        // matched ignoring case.
        if (token.equals("the")) {
            if (!tokenizer.hasMoreTokens())
                syntaxError(lineNum());
            token = tokenizer.nextToken();
            _xvm = system().getXVM(token);
            if (_xvm == null) {
                error("Line " + lineNum() + ": XVM '" + token + "' is not configured in the '" + system().getHome().getName() + "' system");
            }
            if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("xvm"))
                syntaxError(lineNum());
        } else if (token.equals("all")) {
            if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("xvms"))
                syntaxError(lineNum());
        } else {
            syntaxError(lineNum());
        }

        return true;
    }

    @Override
    final void execute() {

        try {
            // Configure all
            if (_xvm == null) {
                // With no XVM named, the method recurses once per XVM. After the loop, _xvm is
                // null again.
                for (XVM xvm : system().getXVMs()) {
                    _xvm = xvm;
                    execute();
                }
                _xvm = null;
                return;
            }

            // This check runs for each XVM, including each one reached through the all-XVMs loop.
            if (!_xvm.provisioned()) {
                error("Cannot configure '" + _xvm.name() + "' [XVM has not been provisioned]");
            }

            // Mocked commands still check provisioning but start no process.
            if (!mock()) {

                // Prepare and assemble system environment in the daemon
                controller().trace("......configuring '" + _xvm.name() + "'...", Tracer.Level.INFO);

                // Create configurer process
                ProcessBuilder pb = createConfigurer(_xvm);
                Process process = pb.start();

                // Capture output
                // Output is read to the end before waiting, so the process cannot stall on a full
                // output buffer.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = br.readLine()) != null;) {
                        controller().traceForTroubleshooting(line, Tracer.Level.INFO);
                    }
                }

                // Wait for 'configure' process
                while (true) {
                    try {
                        process.waitFor();
                        break;
                    } catch (InterruptedException ex) {
                        // loop again
                    }
                }

                // Handle exit code
                if (process.exitValue() != 0) {
                    error("Configure failed [exit code '" + process.exitValue() + "']");
                }
            }
        } catch (Exception e) {
            // Exceptions from generating files, starting the process or reading its output are all
            // reported as a configure failure carrying the cause.
            error("Configure failed [" + e.toString() + "]", e);
        }
    }

    @Override
    final void cleanup() {
    }
}

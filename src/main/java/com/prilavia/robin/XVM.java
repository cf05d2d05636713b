/*
 * Represents one configured XVM. It holds the name from the server element, the host and SSH port
 * taken from the host string, the run and log directories, and an environment map. The constructor
 * seeds the map with three variables, then layers env files from the system home, later files
 * overriding earlier keys, and finally substitutes variables in every key and value. The resolved
 * map then backs SubstResolver, the generated env file and the localized JVM params file. The
 * provisioned flag is only stored here and is set and read by callers.
 */
package com.prilavia.robin;

import com.google.common.io.Files;
import com.prilavia.ci.XRuntime;
import com.prilavia.ddl.jaxb.Model;
import com.prilavia.emx.EmxNwLnkInetAddr;
import com.prilavia.tools.interactive.InteractiveTool;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlEnv;
import com.prilavia.util.UtlStr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a configured XVM.
 */
public final class XVM
{
    private final Controller _controller;
    private final System _system;
    private final Model.Servers.Server _server;
    private final String _name;
    private final String _host;
    private final int _sshPort;
    private final String _runDir;
    private final String _logDir;
    /**
     * Not final, because localizeEnvironment replaces the map. LinkedHashMap keeps load order, so
     * the trace and the generated env file list keys in the order they were first added.
     */
    private Map<String, String> _environment;
    /**
     * Defaults to false until a caller sets it.
     */
    private boolean _provisioned;

    /**
     * Reads _environment at lookup time, so it always sees the map currently held, including after
     * localization.
     */
    private final class SubstResolver implements UtlStr.ISubstResolver
    {
        @Override
        public final String getValue(String variable, String defValue)
        {
            final String value = _environment.get(variable);
            // Variables missing from this XVM's environment fall back to UtlEnv with the caller's
            // default.
            return value != null ? value : UtlEnv.getValue(variable, defValue);
        }
    }    

    XVM(
        Controller controller,
        System system,
        Model.Servers.Server server,
        String host,
        String runDir,
        String logDir
    ) throws Exception
    {
        _controller = controller;
        _system = system;
        _server = server;
        _name = _server.getName();

        // Parse <host>:<port> syntax
        if (host.contains(":")) {
            final EmxNwLnkInetAddr addr = EmxNwLnkInetAddr.parse(host);
            _host = addr.host;
            _sshPort = addr.port;
        }
        else {
            _host = host;
            // The host "." means the local machine, which gets port 0; any other host without an
            // explicit port gets SSH's default port 22.
            _sshPort = host.equals(".") ? 0 : 22;
        }
        
        // Only local XVMs resolve directories. A relative path is placed under the controller's
        // default run root with '/' turned into the platform separator, then canonicalized when
        // possible; an IOException keeps the uncanonicalized path. Remote paths are kept as given.
        if (host.equals(".")) {
            File tmp = new File(runDir);
            if (!new File(runDir).isAbsolute()) tmp = new File(_controller.getDefaultRunRoot(), runDir.replace("/", File.separator));
            try { tmp = tmp.getCanonicalFile(); } catch (IOException ioe) {}
            _runDir = tmp.getAbsolutePath().replace("/", File.separator);
            tmp = new File(logDir);
            if (!new File(logDir).isAbsolute()) tmp = new File(_controller.getDefaultRunRoot(), logDir.replace("/", File.separator));
            try { tmp = tmp.getCanonicalFile(); } catch (IOException ioe) {}
            _logDir = tmp.getAbsolutePath().replace("/", File.separator);
        }
        else {
            _runDir = runDir;
            _logDir = logDir;
        }
        
        // Seeded before any env file is read, so a file may override XVMRUNDIR, XVMLOGDIR or
        // ROBIN_HOME.
        _environment = new LinkedHashMap<String, String>();
        _environment.put("XVMRUNDIR", _runDir);
        _environment.put("XVMLOGDIR", _logDir);
        // getCanonicalFile may throw an IOException, which propagates out of the constructor.
        _environment.put("ROBIN_HOME", new File(_controller.getRobinHome()).getCanonicalFile().getAbsolutePath());
        
        initializeEnvironment();
    }
    
    /**
     * Merges KEY=VALUE lines from one file into _environment and appends a status note to the
     * trace buffer. A missing file is noted with "X" rather than treated as an error.
     */
    private final void updateEnvironmentFrom(
            File envFile,
            StringBuilder sb
            ) throws Exception
    {
        sb.append("...").append(envFile.getAbsolutePath()).append("...");
        if (envFile.exists()) {
            final BufferedReader reader = new BufferedReader(new FileReader(envFile));
            try {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // The whole line is trimmed, but the key is not trimmed again, so "KEY = v"
                    // stores the key "KEY " and the value " v".
                    if (line.length() > 0 && !line.startsWith("//") && !line.startsWith("#")) {
                        final int index = line.indexOf("=");
                        // The split is at the first '=', so "A=b=c" maps A to "b=c". Lines without
                        // '=' are ignored.
                        if (index >= 0) _environment.put(line.substring(0, index), line.substring(index + 1));
                    }
                }
                sb.append("OK").append("\n");
            }
            finally {
                // Closing in finally releases the file even when a read fails.
                reader.close();
            }
        }
        else sb.append("X (does not exist)").append("\n");
    }
    
    /**
     * Builds a new map of substituted keys and values. If two keys substitute to the same name,
     * the later one in order wins.
     */
    private final void localizeEnvironment() throws Exception
    {
        final Map<String, String> substEnvironment = new LinkedHashMap<String, String>();
        for (Iterator<String> keyIter=_environment.keySet().iterator(); keyIter.hasNext();) {
            final String key = keyIter.next();
            final String value = _environment.get(key);
            substEnvironment.put(InteractiveTool.substEnv(key), InteractiveTool.substEnv(value));
        }
        _environment = substEnvironment;
    }
    
    private final void initializeEnvironment() throws Exception
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("\n").append("Initializing environment for '" + _name + "'...").append("\n");
        final String commaSeparatedQualifiers = XRuntime.getValue("nv.robin.env.qualifiers", null);
        // For example, the runtime value "prod, eu" gives the qualifiers prod and eu after
        // trimming; empty entries are skipped below.
        final String[] qualifiers = commaSeparatedQualifiers != null ? commaSeparatedQualifiers.split(",") : new String[0];
        for (int i=0;i<qualifiers.length;i++) qualifiers[i] = qualifiers[i].trim();
        // With qualifiers prod and eu, files load in this order: xvm.env, xvm.prod.env,
        // xvm.eu.env, <name>.env, <name>.prod.env, <name>.eu.env. The last value for a key wins,
        // so XVM-specific files override shared ones.
        updateEnvironmentFrom(new File(_system.getHome() + File.separator + "xvm.env"), sb);
        for (String qualifier : qualifiers) {
            if (qualifier.length() > 0) updateEnvironmentFrom(new File(_system.getHome() + File.separator + "xvm." + qualifier + ".env"), sb);
        }
        updateEnvironmentFrom(new File(_system.getHome() + File.separator + _name + ".env"), sb);
        for (String qualifier : qualifiers) {
            if (qualifier.length() > 0) updateEnvironmentFrom(new File(_system.getHome() + File.separator + _name + "." + qualifier + ".env"), sb);
        }
        // Substitution runs only after every file is merged, so it works on the final combined
        // values.
        localizeEnvironment();
        sb.append("...").append("resolved environment {").append("\n");
        for (Iterator<String> keyIter=_environment.keySet().iterator(); keyIter.hasNext();) {
            final String key = keyIter.next();
            final String value = _environment.get(key);
            sb.append("......").append(key).append("=").append(value).append("\n");
        }
        sb.append("...").append("}").append("\n");
        _controller.trace(sb.toString(), Tracer.Level.VERBOSE);
    }
    
    final UtlStr.ISubstResolver getEnvironmentValueResolver()
    {
        return new SubstResolver();
    }

    /**
     * Writes each entry as "set.KEY=VALUE" into <name>.env inside a fresh temporary directory, in
     * map order.
     */
    final File prepareEnvironmentFile() throws Exception
    {
        final File tmpdir = Files.createTempDir();
        tmpdir.deleteOnExit();
        final File envFile = new File(tmpdir.getPath() + File.separator + _name + ".env");
        final PrintWriter writer = new PrintWriter(envFile);
        try {
            for (Iterator<String> keyIter=_environment.keySet().iterator(); keyIter.hasNext();) {
                final String key = keyIter.next();
                final String value = _environment.get(key);
                writer.println("set." + key + "=" + value);
            }
        }
        finally {
            writer.close();
        }
        return envFile;
    }
    
    /**
     * The per-XVM params file takes precedence over the shared xvm.jvm.params. null is returned
     * when neither exists; a found file is localized through the controller using this XVM's
     * environment.
     */
    final File prepareJVMParamsFile() throws Exception
    {
        File jvmParamsFile = new File(_system.getHome() + File.separator + "xvm." + _name + ".jvm.params");
        if (!jvmParamsFile.exists()) {
            jvmParamsFile = new File(_system.getHome() + File.separator + "xvm.jvm.params");
            if (!jvmParamsFile.exists()) jvmParamsFile = null;
        }
        if (jvmParamsFile != null) {
            jvmParamsFile = _controller.localize(jvmParamsFile, new SubstResolver());
        }
        return jvmParamsFile;
    }
    
    final void provisioned(boolean provisioned)
    {
        _provisioned = provisioned;
    }
    
    final boolean provisioned()
    {
    	return _provisioned;
    }
    
    /**
     * @return Returns the configured name of the XVM
     */
    public final String name()
    {
        return _name;
    }

    /**
     * @return Returns the underlying JAXB format element for the XVM
     */
    public final Model.Servers.Server ddlElement()
    {
        return _server;
    }

    /**
     * @return Returns the host the XVM runs on
     */
    public final String host()
    {
        return _host;
    }
    
    /**
     * @return Returns the SSH port to connect on.
     */
    public final int sshPort()
    {
        return _sshPort;
    }
    
    /**
     * @return Returns the path to the XVM's run directory
     */
    public final String runDir()
    {
        return _runDir;
    }
    
    /**
     * @return Returns the environment variables set up for the XVM
     */
    public final Map<String, String> environment()
    {
        return _environment;
    }

    @Override
    public final String toString()
    {
        return  _host + ":" + _sshPort + "://" + _runDir;
    }
}

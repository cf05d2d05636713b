package com.prilavia.robin;

import com.google.common.io.Files;
import com.prilavia.admin.client.AdminClient;
import com.prilavia.build.XarPackager;
import com.prilavia.ci.XRuntime;
import com.prilavia.deploy.Model;
import com.prilavia.deploy.Server;
import com.prilavia.discovery.DiscoveryCacheFactory;
import com.prilavia.nvx.talon.Version;
import com.prilavia.root.RootConfig;
import com.prilavia.tools.interactive.InteractiveTool;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlFile;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlStr;
import com.prilavia.util.UtlThrowable;

import jargs.gnu.CmdLineParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * The Robin Controller class.
 */
public final class Controller
{
    /**
     * The name of the systems directory.
     */
    private static final String SYSTEMS_ROOT = "systems";
    
    /**
     * The name of the jar directory for a system.
     */
    private static final String SYSTEM_JARDIR = "jars";
    
    /**
     * The name of the ext directory (ROBIN_HOME/ext) where
     * jars are picked up from during deployment.
     */
    private static final String EXT_DIR = "ext";
    
    /**
     * The temporary system directory used for executing command.
     */
    private static final String TEMPSYSTEM_DIR = "temp";
    
    /**
     * The minimum nvx-talon runtime version required for this build.
     */
    private static final String MINIMUM_TALON_VERSION = "3.3.40";
    
    /**
     * Filter used for detecting xar files in a deployment folder.
     */
    private final static FilenameFilter _xarFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            if (name.endsWith(".xar")) return true;
            return false;
        }
    };
    
    private final String _robinHome;
    private final String _javaHome;
    private final String _robinSystemsRoot;
    private final String _robinRunRootDefault;
    private final String _sshUser;
    private final String _sshKeyFile;
    private final File _distribution;
    private final String _distributionPlatform;
    private final Model _model;
    private final Tracer _tracer = RootConfig.ObjectConfig.createTracer(RootConfig.ObjectConfig.get("nv.robin.controller"));
    private TraceSniffer _traceSniffer;
    private final Tracer _troubleshootingTracer = RootConfig.ObjectConfig.createTracer(RootConfig.ObjectConfig.get("nv.robin.controller.troubleshooting"));
    private TraceSniffer _troubleshootingTraceSniffer;
    private final File _deployFolder;
    private int _xvmLaunchTimeout;
    private int _xvmCommandTimeout;
    private boolean _treatUnreachableXVMAsNonFatal;

    static {
        // The check runs once, when the class loads, before any Controller can be built. An
        // incompatible runtime therefore fails before hosts are discovered or files are touched.
        runtimeCompatibilityCheck();
    }

    /**
     * Default constructor.
     * 
     * @throws Exception
     *             if the robin instance could not be created.
     */
    public Controller() throws Exception {
        this(null);
    }

    /**
     * Constructor that allows control of the discovery descriptor used.
     * 
     * @param discoveryDesciptor
     *            The discovery cache descriptor to use (if null, defaults will be decided by discovery model).
     * 
     * @throws Exception
     *             if the robin instance could not be created.
     */
    private Controller(final String discoveryDesciptor) throws Exception
    {
        // Get robin and java home
        _robinHome = XRuntime.getValue("ROBIN.HOME", null);
        // The run root and systems root both default to ROBIN_HOME, and both may be null if
        // ROBIN_HOME is unset.
        _robinRunRootDefault = XRuntime.getValue("nv.robin.runroot.default", _robinHome);
        _robinSystemsRoot = XRuntime.getValue("nv.robin.systemsroot", _robinHome);
        _javaHome = XRuntime.getValue("JAVA.HOME", null);

        // create the deployfolder
        if (_robinHome != null) {
            _deployFolder = new File(_robinHome, "deploy");
            if (!_deployFolder.exists()) _deployFolder.mkdirs();
        } else {
            _deployFolder = null;
        }

        // discovery
        final boolean discoveryProvided = discoveryDesciptor != null;

        // get launch timeout
        _xvmLaunchTimeout = XRuntime.getValue("nv.robin.controller.xvmlaunchtimeout", XRuntime.getValue("nv.robin.controller.serverlaunchtimeout", 30));
        
        // get command timeout
        _xvmCommandTimeout = XRuntime.getValue("nv.robin.controller.xvmcommandtimeout", XRuntime.getValue("nv.robin.controller.servercommandtimeout", 30000));
        
        // treat connect faults as non fatal
        _treatUnreachableXVMAsNonFatal = XRuntime.getValue("nv.robin.controller.treatunreachablexvmasnonfatal", 
                                                           XRuntime.getValue("nv.robin.controller.treatunreacahbleserverasnonfatal", false));        

        // ssh user and key file
        _sshUser = UtlProps.getValue(XRuntime.getProps(), "nv.robin.controller.sshuser", null);
        _sshKeyFile = UtlProps.getValue(XRuntime.getProps(), "nv.robin.controller.sshkeyfile", null);

        // resolve core x distribution
        _distribution = resolveCoreXDistribution();
        _distributionPlatform = parsePlatform(_distribution);
        
        // trace 
        trace("", Tracer.Level.INFO);
        trace("Configuration {", Tracer.Level.INFO);
        trace("...ROBIN_HOME=" + _robinHome, Tracer.Level.INFO);
        trace("...JAVA_HOME=" + _javaHome, Tracer.Level.INFO);
        trace("...SSH {", Tracer.Level.INFO);
        trace("......User=" + _sshUser, Tracer.Level.INFO);
        trace("......Key=" + _sshKeyFile, Tracer.Level.INFO);
        trace("...}", Tracer.Level.INFO);
        trace("}", Tracer.Level.INFO);
        trace("", Tracer.Level.INFO);

        trace("Core X Distribution=" + _distribution, Tracer.Level.INFO);
        trace("...platform=" + _distributionPlatform, Tracer.Level.INFO);
        if (discoveryProvided) {
            trace("Discovery=" + discoveryDesciptor + " (PROVIDED)", Tracer.Level.INFO);
        } else {
            trace("Discovery=" + DiscoveryCacheFactory.DEFAULT_CACHE_DESCRIPTOR + " (DEFAULT)", Tracer.Level.INFO);
        }
        trace("", Tracer.Level.INFO);

        // create
        trace("Discovering hosts...", Tracer.Level.INFO);
        // A random suffix gives each controller its own model name, so several controllers can run
        // against the same discovery at once.
        _model = new Model("RobinController-" + UUID.randomUUID().toString(), discoveryDesciptor, _tracer);

        // open
        _model.open();
    }

    /**
     * Verifies that this build of Robin is compatible with the 
     * nvx-talon runtime in use.
     */
    private static void runtimeCompatibilityCheck()
    {
        // perform check
        if (!XRuntime.getValue("nv.robin.disablecompatcheck", false)) {
            final Version talonVersion = new Version();
            final String requiredMinVersionComponents[] = MINIMUM_TALON_VERSION.split("\\.");
            final String componentVersions[] = talonVersion.getFullVersion().split("\\.");
            try {
                // Components are compared left to right and the first one that differs decides.
                // For a minimum of 3.3.40, runtime 3.4.1 passes at the second component, 3.3.39
                // fails at the third, and 3.3.40 passes once every component is equal.
                compatLoop: for (int i = 0; i < requiredMinVersionComponents.length; i++) {

                    // REQUIRED COMPONENT
                    //
                    // try treat it as a number
                    try {
                        final int required = Integer.parseInt(requiredMinVersionComponents[i]);
                        // A runtime version with fewer components is padded with 0. So runtime 3.3
                        // is compared as 3.3.0 and fails against 40.
                        final int available = componentVersions.length > i ? Integer.parseInt(componentVersions[i]) : 0;
                        // Once a higher component is found, the later components no longer matter.
                        // Breaking out here keeps 4.0.0 from failing because its third component,
                        // 0, is less than 40.
                        if (available > required) {
                            // version in use is later than minimum required
                            // so ok to break out of checks
                            break compatLoop;
                        } else if (available < required) {
                            // version to use is older than requested
                            throw new Exception("This version of Robin requires at least nvx-talon version '" + MINIMUM_TALON_VERSION + "', but '" + talonVersion.getFullVersion() + "' was found.");
                        }
                    } catch (NumberFormatException nfe) {
                        // it isn't a numeric component, so treat
                        // version component as a string
                        final String required = requiredMinVersionComponents[i];
                        final String available = componentVersions.length > i ? componentVersions[i] : "0";
                        // This is a lexicographic String comparison, so numeric order holds only
                        // for strings of equal length. "40-SNAPSHOT" sorts after "40" and passes.
                        final int comparison = available.compareTo(required);
                        if (comparison < 0) {
                            // version in use is before the minimum required
                            throw new Exception("This version of Robin requires at least nvx-talon version '" + MINIMUM_TALON_VERSION + "', but '" + talonVersion.getFullVersion() + "' was found.");
                        } else if (comparison > 0) {
                            // version in use is after the minimum required
                            // so ok to break out of checks
                            break compatLoop;
                        }
                    }
                }
            } catch (Throwable thrown) {
                throw new RuntimeException("Core X runtime compatibility check failed (set nv.robin.disablecompatcheck=true to ignore)", thrown);
            }
        }
    }
    
    /**
     * Factory method for creating a controller instance.
     * @param discoveryDescriptor 
     *          The descriptor to use for discovery (may be null).
     *  
     * @return The Controller
     * 
     * @throws Exception
     *             if the robin instance could not be created.
     */
    public static Controller create(final String discoveryDescriptor) throws Exception
    {
        return new Controller(discoveryDescriptor);
    }
    
    /**
     * Finds the latest core x distribution to use.
     * 
     * @return The Core X distribution to use (or null if not found).
     */
    private final File resolveCoreXDistribution()
    {
        // try to infer platform
        File distribution = null;        
        final String distributionFilename = UtlProps.getValue(XRuntime.getProps(), "nv.robin.controller.xdistribution", null);
        // An explicit distribution property takes precedence over scanning ROBIN_HOME. A path set
        // that way that does not exist throws a ControllerError from the constructor.
        if (distributionFilename == null) {

            // find the most recent distribution
            // if there is one in ROBIN_HOME
            if (_robinHome != null) {
                final File[] files = new File(_robinHome).listFiles(new FilenameFilter()
                {
                    @Override
                    public final boolean accept(File dir, String name)
                    {
                        return !new File(dir, name).isDirectory()
                               && (name.startsWith("nvx-core-") || name.startsWith("nvx-talon-"))
                               && (name.endsWith(".tar.gz") || name.endsWith(".zip"));
                    }
                });
                if (files != null && files.length > 0) {
                    // Files are sorted by modification time, oldest first, so the last element is
                    // the most recently modified distribution, not the highest version.
                    Arrays.sort(files, new Comparator<File>()
                    {
                        @Override
                        public final int compare(File f1, File f2)
                        {
                            if (f1.lastModified() < f2.lastModified()) {
                                return -1;
                            } else if (f1.lastModified() > f2.lastModified()) {
                                return 1;
                            }
                            return 0;
                        }
                    });
                    distribution = files[files.length - 1];
                }
            }
        } else {
            distribution = new File(distributionFilename);
            if (!distribution.exists()) {
                error("Core X distribution '" + distributionFilename + "' does not exist");
            }
        }
        return distribution;
    }

    /**
     * Determines the platform in use for a distribution.
     * <p>
     * The platform is built from the fourth, third and second to last
     * dash separated elements of the distribution name.
     * 
     * @param distributionFile
     *          The X distribution file.
     * 
     * @return The platform value.
     */
    final String parsePlatform(File distributionFile) {
        String distributionPlatform = null;
        if (distributionFile != null) {
            // Underscores count as separators. For example,
            // "nvx-talon-3.4.1-jdk-1.8-linux-x86_64-dist.tar.gz" splits into 9 elements, and the
            // platform taken from them is "linux-x86-64".
            String distributionName = distributionFile.getName().replace("_", "-");
            if (distributionName.endsWith(".tar.gz")) {
                distributionName = distributionName.substring(0, distributionName.lastIndexOf(".tar.gz"));
            } else if (distributionName.endsWith(".zip")) {
                distributionName = distributionName.substring(0, distributionName.lastIndexOf(".zip"));
            } else {
                // Only .tar.gz and .zip are accepted, which matches the filter used when picking a
                // distribution from ROBIN_HOME. Because this runs in the constructor, a
                // distribution set by property with any other extension makes construction fail.
                throw new IllegalArgumentException("unable to parse platform from '" + distributionFile.getName() + "' [unknown file extension]");
            }
            final String[] distributionNameElements = distributionName.split("-");
            // At least 9 elements are required. The platform is taken counting from the end (4th,
            // 3rd and 2nd to last), so extra dashes in the version do not shift it.
            if (distributionNameElements.length >= 9) {
                distributionPlatform = distributionNameElements[distributionNameElements.length - 4] + "-"
                        + distributionNameElements[distributionNameElements.length - 3] + "-"
                        + distributionNameElements[distributionNameElements.length - 2];
            } else {
                throw new IllegalArgumentException("unable to parse platform from '" + distributionFile.getName() + "' [distribution not of the form nvx-core-<version>-<jre>-<jreversion>-<platform>-<type>]");
            }
        }
        return distributionPlatform;
    }
    
    /**
     * Localizes an input file injecting environment
     * values into it to using controller's values.
     * 
     * @param file
     *          The input file to localize.
     * @param valueResolver 
     *          Optional value resolver used to resolve values (if null assumes environment resolver).
     *          
     * @return The localized file.
     */
    final File localize(final File file, final UtlStr.ISubstResolver valueResolver) throws Exception
    {        
        // localize
        trace("Localizing file '" + file.getName() + "' using controller's environment...", Tracer.Level.VERBOSE);
        // Each call creates its own temp directory, so localized copies of files with the same
        // name do not overwrite one another.
        final File localized = Files.createTempDir();
        localized.deleteOnExit();
        final File localizedFile = new File(localized.getPath() + File.separator + "localized." + file.getName());
        final BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            final PrintWriter writer = new PrintWriter(localizedFile);
            try {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // With no resolver, substitution uses the environment. Lines are otherwise
                    // copied unchanged, one for one.
                    line = valueResolver == null ? InteractiveTool.substEnv(line) : InteractiveTool.subst(line, valueResolver);
                    trace("   " + line, Tracer.Level.VERBOSE);
                    writer.println(line);
                }
            } finally {
                // The writer is closed before the reader, and each is closed even if reading or
                // substitution throws.
                writer.close();
            }
        } finally {
            reader.close();
        }
        traceForTroubleshooting("Localized '" + file.getName() + "' to '" + localizedFile + "'...", Tracer.Level.INFO);
        return localizedFile;
    }

    /**
     * Sleeps the currently executing thread for a number of millis.
     * 
     * @param time 
     *          The time to sleep.
     */
    final void sleep(final long time)
    {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than swallowed, so callers can still see the
            // interrupt. The sleep may end early.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Traces an error and throws.
     * 
     * @param error
     *            The error to trace and throw.
     */
    final void error(final String error)
    {
        trace("ERROR: " + error, Tracer.Level.SEVERE);
        // error() always throws. Callers can rely on code after it not running.
        throw new ControllerError(error);
    }
    
    /**
     * Traces an error and rethrows.
     * 
     * @param error
     *            The error to trace and throw.
     * @param t
     *            The exception that resulted in this error.
     */
    final void error(final String error, final Throwable t)
    {
        trace("ERROR: " + error, Tracer.Level.SEVERE);
        throw new ControllerError(error, t);
    }
    
    /**
     * Traces a troubleshooting trace.
     * 
     * @param message
     *            The message to trace.
     * @param level
     *            The log level to trace at.
     */
    final void traceForTroubleshooting(final String message, final Tracer.Level level)
    {
        _troubleshootingTracer.log(message, level);
        // The sniffer receives a message only if it is a real level, not OFF or ALL, and at or
        // above the tracer's current level. This mirrors what the tracer itself emits.
        if (level.val < Tracer.Level.OFF.val && level.val > Tracer.Level.ALL.val && level.val >= _troubleshootingTracer.getLevel().val && _troubleshootingTraceSniffer != null) {
            _troubleshootingTraceSniffer.log(message);
        }
    }

    /**
     * Traces a trace.
     * 
     * @param message
     *            The message to trace.
     * @param level
     *            The log level to trace at.
     */
    final void trace(final String message, final Tracer.Level level)
    {
        // Every normal trace is also sent to the troubleshooting tracer. Troubleshooting-only
        // messages do not appear in the normal trace.
        traceForTroubleshooting(message, level);
        _tracer.log(message, level);
        if (level.val < Tracer.Level.OFF.val && level.val > Tracer.Level.ALL.val && level.val >= _tracer.getLevel().val && _traceSniffer != null) {
            _traceSniffer.log(message);
        }
    }

    /**
     * Resolves the home of a system.
     * 
     * @param systemName
     *            The name of the system to resolve
     * 
     * @return The home of the system.
     * 
     * @throws IllegalArgumentException
     *             if the system does not exist or is not a directory
     */
    public final File resolveSystemHome(final String systemName)
    {
        // An absolute name is used as the system home directly. Otherwise the name is resolved
        // under the systems directory.
        final File systemDir = new File(systemName).isAbsolute() ? new File(systemName) : new File(getSystemsDir() + File.separator + systemName);
        if (!systemDir.exists()) {
            throw new IllegalArgumentException("System '" + systemDir.getAbsolutePath() + " does not exist.");
        }
        if (!systemDir.isDirectory()) {
            throw new IllegalArgumentException("Invalid system '" + systemDir.getAbsolutePath() + "' [not a directory]");
        }
        return systemDir;
    }

    /**
     * Resolves the name of a controller script.
     * 
     * @param name
     *            The name of the script
     * 
     * @return The filename of the script
     */
    final String resolveScript(final String name)
    {
        // The .sh script is preferred when it exists. Otherwise the .bat path is returned without
        // checking that it exists.
        String fullName = _robinHome + File.separator + "bin" + File.separator + name + ".sh";
        if (new File(fullName).exists()) {
            return fullName;
        } else {
            return _robinHome + File.separator + "bin" + File.separator + name + ".bat";
        }
    }
    
    /**
     * Connects to a remote XVM, optionally pings an application and
     * sends a command to the application or XVM.
     */
    final synchronized String remoteCommand(final String xvmName, final String app, final String command, final boolean sync, final boolean waitForXVMToLaunch, final int numAppPingAttempts) throws Exception
    {
        // sleep for a bit
        Thread.sleep(100);

        // connect to XVM
        AdminClient client = null;
        // There is one more attempt than the launch timeout, with a 1 second pause between
        // attempts. A timeout of 30 gives 31 attempts, about 30 seconds in total. Without waiting
        // there are 2 attempts, one second apart.
        final int numXVMConnectAttempts = (waitForXVMToLaunch ? _xvmLaunchTimeout : 1) + 1 ;
        int numAttempts = 0;
        while (numAttempts < numXVMConnectAttempts) {
            // trace as we go
            final StringBuilder msg = new StringBuilder();
            msg.append("......connecting to xvm '" + xvmName + "'....");
            try {
                // The server is looked up again on every attempt, so a state change picked up by
                // discovery between retries is seen. Only the Open state yields a client. Every
                // other state is turned into an exception so that it is retried.
                final Server server = _model.getServer(xvmName);
                if (server != null) {
                    switch(server.getState()) {
                    case Init:
                        throw new Exception("xvm initializing");
                    case Inert:
                        throw new Exception("xvm discovered but unable to connect to it");
                    case Failed:
                        throw new Exception("xvm has stopped or failed");
                    case Open:
                        client = server.getClient();
                        break;
                    case Closed:
                        throw new Exception("connection to xvm is closed");
                    default:
                        throw new Exception("unknown xvm state '" + server.getState() + "'");
                    }
                } 
                // This also covers a name the model does not know yet, which is retried like any
                // state other than Open.
                if (client == null) {                   
                    throw new Exception("xvm not running");
                }
                msg.append("ok");
                trace(msg.toString(), Tracer.Level.INFO);
                break;
            } catch (Exception t) {
                msg.append("X (" + t.getMessage() + ")");
                trace(msg.toString(), Tracer.Level.WARNING);
                // No sleep follows the last attempt, so failure is reported without an extra
                // second of delay.
                if (numAttempts < numXVMConnectAttempts - 1) {
                    sleep(1000);
                }
            }
            numAttempts++;
        }

        // if no client, throw an exception
        if (client == null) {
            throw new XVMUnreachableException(xvmName);
        }

        // ping app, if app specified
        if (app != null) {
            int numAttemps = 0;
            // Each failed ping, including the last, waits 5 seconds. With numAppPingAttempts of 0
            // the loop is skipped, and the check below reports the app as unreachable without
            // sending any ping.
            while (numAttemps < numAppPingAttempts) {
                // trace as we go
                final StringBuilder msg = new StringBuilder();
                msg.append("......pinging app '" + app + "'....");
                try {
                    client.sendServerCommand("app_ping " + app, true);
                    msg.append("ok");
                    trace(msg.toString(), Tracer.Level.INFO);
                    break;
                } catch (Exception e) {
                    msg.append("X (" + e.getMessage() + ")");
                    trace(msg.toString(), Tracer.Level.WARNING);
                    sleep(5000);
                }
                numAttemps++;
            }
            // The counter reaches numAppPingAttempts only if every ping failed. A successful ping
            // breaks out before the increment.
            if (numAttemps == numAppPingAttempts) {
                throw new Exception("app '" + app + "' is unreachable.");
            }
        }
        
        // send command
        String response = null;
        if (command != null) {
            trace("......sending '" + command + "' command (to " + (app != null?"app":"xvm") + ")...", Tracer.Level.INFO);
            // App commands go through the application. Server commands use the command timeout
            // only when the call is synchronous, and -1 otherwise.
            response = app != null ? client.sendAppCommand(app, command) : client.sendServerCommand(command, sync, sync ? _xvmCommandTimeout : -1);                   
        }
        return response;
    }

    /**
     * Sends a command to a remote XVM and/or application without waiting for the XVM to launch.
     */
    final synchronized String remoteCommand(final String xvmName, final String app, final String command, final boolean sync, final int numAppPingAttempts) throws Exception
    {
        return remoteCommand(xvmName, app, command, sync, false, numAppPingAttempts);
    }
    
    /**
     * Gets the value of ROBIN_HOME.
     * 
     * @return The value
     */
    public final String getRobinHome()
    {
        return _robinHome;
    }

    /**
     * Gets the value of JAVA_HOME.
     * 
     * @return The value
     */
    public final String getJavaHome()
    {
        return _javaHome;
    }

    /**
     * Gets the ssh user.
     * 
     * @return The user (or null if not set).
     */
    public final String getSshUser()
    {
        return _sshUser;
    }

    /**
     * Gets the ssh key file.
     * 
     * @return The file (or null if not set).
     */
    public final String getSshKeyFile()
    {
        return _sshKeyFile;
    }

    /**
     * Gets the current Core X distribution in use.
     * 
     * @return The distribution (or null if not known).
     */
    public final File getDistribution()
    {
        return _distribution;
    }

    /**
     * Gets the platform for the distribution in use.
     * 
     * @return The platform
     */
    public final String getDistributionPlatform()
    {
        return _distributionPlatform;
    }        
    
    /**
     * Installs a trace sniffing appender.
     * 
     * @param traceSniffer
     *            The trace sniffing appender to install
     * 
     * @return Reference to this Controller.
     */
    public final Controller setTraceSniffer(TraceSniffer traceSniffer)
    {
        this._traceSniffer = traceSniffer;
        return this;
    }
        
    /**
     * Installs a troubleshooting trace sniffing appender.
     * 
     * @param traceSniffer
     *            The trace sniffing appender to install
     * 
     * @return Reference to this Controller.
     */
    public final Controller setTroubleshootingTraceSniffer(TraceSniffer traceSniffer)
    {
        this._troubleshootingTraceSniffer = traceSniffer;
        return this;
    }
    
    /**
     * Sets the XVM launch timeout.
     * 
     * @param timeout 
     *          The timeout value.
     */
    public final void setXVMLaunchTimeout(final int timeout)
    {
        // Zero and negative values are rejected, because the launch timeout sets the number of
        // connect attempts.
        if (timeout <= 0) {
            throw new IllegalArgumentException("the XVM launch timeout must be > 0");
        }
        _xvmLaunchTimeout = timeout;
    }

    /**
     * Gets the XVM launch timeout.
     * 
     * @return The timeout value.
     */
    public final int getXVMLaunchTimeout()
    {
        return _xvmLaunchTimeout;
    }

    /**
     * Sets the XVM command timeout.
     * 
     * @param timeout 
     *          The timeout value.
     */
    public final void setXVMCommandTimeout(final int timeout)
    {
        if (timeout <= 0) {
            throw new IllegalArgumentException("the XVM command timeout must be > 0");
        }
        _xvmCommandTimeout = timeout;
    }

    /**
     * Gets the XVM command timeout.
     * 
     * @return The timeout value.
     */
    public final int getXVMCommandTimeout()
    {
        return _xvmCommandTimeout;
    }

    /**
     * Sets the treat unreachable xvm as non fatal property.
     * 
     * @param val 
     *          <code>true</code> if treating unreachable xvm as non fatal, else <code>false</code>
     */
    public final void setTreatUnreachableXVMAsNonFatal(final boolean val)
    {
        _treatUnreachableXVMAsNonFatal = val;
    }

    /**
     * Returns if unreachable xvms are treated as non fatal.
     * 
     * @return <code>true</code> if treating unreachable xvm as non fatal, else <code>false</code>
     */
    public final boolean isTreatUnreachableXVMAsNonFatal()
    {
        return _treatUnreachableXVMAsNonFatal;
    }
    
    /**
     * Gets the underlying discovery model.
     * 
     * @return The discovery model.
     */
    public final Model getModel()
    {
        return _model;
    }
    
    /**
     * Gets the default run root to use.
     * 
     * @return The default runroot
     */
    final String getDefaultRunRoot()
    {
        return _robinRunRootDefault;
    }
    
    /**
     * Gets the root systems directory.
     * 
     * @return The systems root directory.
     */
    final String getSystemsDir()
    {
        // Systems live in a "systems" directory under the systems root, which defaults to
        // ROBIN_HOME.
        return _robinSystemsRoot + File.separator + SYSTEMS_ROOT;
    }

    /**
     * Gets the names of all systems.
     * 
     * @return The names of all the systems under management.
     */
    public final List<String> getSystemNames()
    {
        final List<String> systemNames = new ArrayList<String>();
        final File systemsHome = new File(getSystemsDir());
        if (systemsHome.exists()) {
            final File[] files = systemsHome.listFiles(new FilenameFilter() {
                public final boolean accept(File dir, String name) {
                    return new File(dir, name).isDirectory();
                }
            });
            for (final File file : files) {
                systemNames.add(file.getName());
            }
        }
        return systemNames;
    }
    
    /**
     * Scans the deploy folder and extracts any new xars, deploying
     * extension jars into the relevant system.
     * <p>
     * For each xar:
     * 1. extract the xar
     * 2. copy any extension jars into the system's jar directory.
     */
    public final void checkAndDeployNewXars()
    {
        trace("Checking for new xars...", Tracer.Level.DEBUG);
        try {
            // get any xars
            final File[] xars = _deployFolder == null ? new File[0] : _deployFolder.listFiles(_xarFileFilter);
            if (xars.length > 0) {
                // process
                for (final File xar : xars) {

                    // trace
                    trace("Deploying new xar..." + xar.getName(), Tracer.Level.INFO);

                    // get the system name
                    final String xarName = xar.getName();
                    final String systemName = xarName.substring(0, xarName.lastIndexOf(".xar"));

                    // target system dir
                    final File extractionDir = new File(getSystemsDir() + File.separator + systemName);

                    // extract
                    trace("......extracting...", Tracer.Level.INFO);
                    try {
                        // An existing system directory, or a file with that name, is removed
                        // first, so nothing from an earlier deployment is left behind.
                        if (extractionDir.exists()) {
                            if (extractionDir.isFile()) {
                                // extraction dir is not a folder
                                // but a filename
                                extractionDir.delete();
                            } else {
                                // folder exists, so delete
                                UtlFile.deleteDirectory(extractionDir);
                            }
                        }
                        extractionDir.mkdirs();
                        XarPackager.extract(xar, extractionDir, _tracer.debug);
                        // The xar is deleted only after extraction succeeds, so a failed xar is
                        // found again by the next check.
                        xar.delete();
                    } catch (IOException e) {
                        trace("Failed to extract " + xar + ": " + UtlThrowable.prepareStackTrace(e), Tracer.Level.SEVERE);
                        // A failure stops the whole check, and any remaining xars are left for a
                        // later call.
                        return;
                    }

                    // copy jars files into the extracted locations
                    final File extDir = new File(_robinHome + File.separator + EXT_DIR);
                    final File systemJarsDir = new File(getSystemsDir() + File.separator + systemName + File.separator + SYSTEM_JARDIR);
                    trace("......copying jars from '" + extDir + "' to '" + systemJarsDir + "'...", Tracer.Level.VERBOSE);
                    try {
                        // The contents of ROBIN_HOME/ext are copied into the system's jars
                        // directory after extraction, so the extension jars are laid over the
                        // extracted system.
                        UtlFile.copyDirectory(extDir, systemJarsDir);
                    } catch (IOException ioe) {
                        trace("Failed to copy jars from ext directory ('" + extDir + "') to system jars directory ('" + systemJarsDir + "') :" 
                              + UtlThrowable.prepareStackTrace(ioe), Tracer.Level.SEVERE);
                        return;
                    }
                }
            } else {
                // no new xars
                trace("...<no new xars>", Tracer.Level.DEBUG);
            }
        } finally {
            trace("", Tracer.Level.DEBUG);
        }
    }

    /**
     * Creates a Script for a system.
     * 
     * @param system
     *            The system to create the script for
     * 
     * @return A newly built script
     * 
     * @throws Exception
     *             if the script could not be constructed.
     */
    public final Script createScript(final System system) throws Exception
    {
        // These preconditions are checked only when scripting starts, so a controller can be
        // created and used for discovery without them.
        if (_robinHome == null) {
            error("ROBIN_HOME needs to be specified for scripting");
        }
        if (_javaHome == null) {
            error("JAVA_HOME needs to be specified for scripting");
        }
        if (_distribution == null) {
            error("Failed to resolve a Talon distribution for use. Specify via 'nv.robin.controller.xdistribution' or copy distribution into ROBIN_HOME");
        }
        // This System is the robin system type, not java.lang.System, which is why
        // java.lang.System is always fully qualified in this class.
        return new Script(this, system);
    }
    
    /**
     * Closes the controller instance.
     */
    public final void close()
    {
        if (_model != null) {
            _model.close();
        }
    }
    
    /**
     * Writes a single command script into the temp systems directory.
     * 
     * @param systemDir
     *            Specifies the temporary system directory.
     * @param command
     *            The command to write.
     * 
     * @return The name of the script file created.
     * 
     * @throws Exception
     *             if the script file could not be created.
     */
    private final static String writeSingleCommandScript(final File systemDir, final String command) throws Exception
    {
        final File scriptdir = new File(systemDir + File.separator + "scripts");
        scriptdir.mkdirs();
        // A random UUID is used as the script name, and the name is returned so it can be passed
        // on as the script to run.
        final String scriptname = UUID.randomUUID().toString();
        PrintWriter writer = new PrintWriter(scriptdir + File.separator + scriptname);
        try {
            writer.println(command);
        } finally {
            writer.close();
        }
        return scriptname;
    }

    /**
     * Prepares for the execution of a single command.
     * 
     * @param command
     *            The command to prepare for.
     * 
     * @return The name of the script file created.
     * 
     * @throws Exception
     *             if no command could be prepared.
     */
    private final static String prepareForSingleCommand(final String command) throws Exception
    {
        // get ROBIN_HOME
        final String robinHome = java.lang.System.getenv("ROBIN_HOME");
        // Single-command mode reads ROBIN_HOME from the process environment, not from XRuntime,
        // and exits with status 1 without it.
        if (robinHome == null) {
            java.lang.System.err.println("ROBIN_HOME needs to be specified");
            java.lang.System.exit(1);
        }

        // re-initialize the "temp" system directory under ROBIN_HOME
        File systemdir = new File(robinHome + File.separator + TEMPSYSTEM_DIR);
        // The temp system is wiped on every single-command run, so only the newly written script
        // exists under it.
        if (systemdir.exists()) {
            UtlFile.deleteDirectory(systemdir);
        }
        systemdir.mkdirs();
        // the temp system has no XVMs
        final PrintWriter config = new PrintWriter(new File(systemdir, "config.xml"));
        config.println("<model/>");
        config.close();

        // write command script
        return writeSingleCommandScript(systemdir, command);
    }

    /**
     * Prints usage for the controller command-line.
     */
    private final static void printUsage()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("Usage Controller [{-s, --system} specifies the system to use (required parameter)]").append("\n");
        sb.append("                 [{-c, --script} specifies the script to run (required parameter must be present under <system>/scripts)]").append("\n");
        sb.append("                 [{-p, --params} a comma delimited set of key value pairs that provide script parameter values (not required parameter]").append("\n");
        sb.append("                 [{-i, --single} <command words> runs the command words as a single command (cannot be specified with --quicklaunch or for scripted launch)").append("\n");
        sb.append("                 [{-h, --help} print this help string]").append("\n");
        java.lang.System.out.println(sb.toString());
        // Printing usage always ends the process with status 1.
        java.lang.System.exit(1);
    }

    /**
     * Main entry point.
     * 
     * @param args
     *            The command line args.
     * 
     * @throws Exception
     *             if an error occurs.
     */
    public static void main(String[] args) throws Exception
    {
        // build a parser to parse command line and parse
        final CmdLineParser parser = new CmdLineParser();
        final CmdLineParser.Option singleOption = parser.addBooleanOption('i', "single");
        final CmdLineParser.Option systemNameOption = parser.addStringOption('s', "system");
        final CmdLineParser.Option scriptNameOption = parser.addStringOption('c', "script");
        final CmdLineParser.Option scriptParamsOption = parser.addStringOption('p', "params");
        final CmdLineParser.Option helpOption = parser.addBooleanOption('h', "help");
        try {
            parser.parse(args);
            if (!(Boolean) parser.getOptionValue(helpOption, Boolean.valueOf(false))) {

                // get command line args
                final boolean single = (Boolean) parser.getOptionValue(singleOption, Boolean.valueOf(false));
                String systemName = (String) parser.getOptionValue(systemNameOption, null);
                String scriptName = (String) parser.getOptionValue(scriptNameOption, null);
                String scriptParams = (String) parser.getOptionValue(scriptParamsOption, null);

                try {
                    // sanity check
                    if (single) {
                        if (scriptName != null || systemName != null | scriptParams != null) {
                            java.lang.System.err.println("ERROR: System, script or script parameters cannot be specified for single command runs");
                            printUsage();
                        }
                        // In single mode, everything after the first argument, the flag itself, is
                        // joined with spaces into the command. For example, "-i a b" gives the
                        // command "a b".
                        if (args.length < 2) {
                            printUsage();
                        }
                        // prepare for single command
                        final StringBuilder command = new StringBuilder();
                        for (int i = 1; i < args.length; i++) {
                            command.append(args[i]);
                            if (i < args.length - 1)
                                command.append(" ");
                        }
                        // A single command runs as an ordinary script of the temp system under
                        // ROBIN_HOME, so it takes the same path as scripted runs.
                        systemName = new File(java.lang.System.getenv("ROBIN_HOME"), TEMPSYSTEM_DIR).getAbsolutePath();
                        scriptName = prepareForSingleCommand(command.toString());
                    }

                    // create controller instance
                    final Controller robin = new Controller();
                    try {
                        // check for new xars
                        robin.checkAndDeployNewXars();

                        // get the system
                        final System system = new System(systemName, robin.resolveSystemHome(systemName), robin);

                        // print XVMs in use
                        robin.trace("XVM Locations", Tracer.Level.INFO);
                        final Collection<XVM> xvms = system.getXVMs();
                        if (xvms.size() > 0) {
                            for (XVM x : xvms) {
                                robin.trace("..." + x.name() + "=" + x.toString(), Tracer.Level.INFO);
                            }
                        } else {
                            robin.trace("...<no XVMs>", Tracer.Level.INFO);
                        }
                        robin.trace("", Tracer.Level.INFO);

                        // parse the comma separated script files and run them.
                        final StringTokenizer tokenizer = new StringTokenizer(scriptName, ",");
                        while (tokenizer.hasMoreTokens()) {
                            robin.createScript(system).parseFromFile(tokenizer.nextToken(), scriptParams).run();
                        }
                    } catch (Error e) {
                        // trace if the error is not an expected controller error,
                        // or not the controlled error for abort
                        if (!(e instanceof ControllerError) && !(e instanceof AbortedError)) {
                            if (e.getMessage() != null) {
                                robin.trace("ERROR: " + e.getMessage(), Tracer.Level.SEVERE);
                            } else {
                                robin.trace("ERROR: " + UtlThrowable.prepareStackTrace(e), Tracer.Level.SEVERE);
                            }
                        }
                        java.lang.System.exit(1);
                    } catch (Exception e) {
                        if (e.getMessage() != null) {
                            robin.trace("ERROR: " + e.getMessage(), Tracer.Level.SEVERE);
                        } else {
                            robin.trace("ERROR: " + UtlThrowable.prepareStackTrace(e), Tracer.Level.SEVERE);
                        }
                        java.lang.System.exit(1);
                    } finally {
                        // The model is closed on every path. On success the exit with status 0
                        // follows the close.
                        robin.close();
                    }
                    java.lang.System.exit(0);
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        java.lang.System.err.println("ERROR: " + e.getMessage());
                    } else {
                        e.printStackTrace();
                    }
                    java.lang.System.exit(1);
                }
            } else {
                printUsage();
            }
        } catch (CmdLineParser.OptionException e) {
            java.lang.System.err.println("ERROR: " + e.getMessage());
            printUsage();
        }
    }
}

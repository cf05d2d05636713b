/*
 * Runs an interactive console over a Controller that scripts and inspects XVMs. At startup it
 * builds one System and one Script for each system name the controller reports. The user selects
 * one with 'switch', queues script lines through keyword commands, and executes them with 'go' or
 * 'step'. The constructor only registers commands; a pre-command-loop task creates the controller,
 * the host collection listener and the systems map, and a close hook tears them down. Commands
 * that touch those fields therefore work only once the loop is running. The stats commands attach
 * a heartbeat handler to a discovered XVM and block the console until Ctrl-C.
 */
package com.prilavia.tools;

import com.prilavia.ci.ManifestProductInfo;
import com.prilavia.client.EClientOpTimeoutException;
import com.prilavia.ddl.jaxb.Model;
import com.prilavia.deploy.App;
import com.prilavia.deploy.AppBus;
import com.prilavia.deploy.AppChannel;
import com.prilavia.deploy.AppClient;
import com.prilavia.deploy.AppFlow;
import com.prilavia.deploy.Host;
import com.prilavia.deploy.Server;
import com.prilavia.robin.Controller;
import com.prilavia.robin.XVM;
import com.prilavia.server.controller.SrvController.StatsRunner.Apps;
import com.prilavia.server.controller.SrvController.StatsRunner.Apps.EntityType;
import com.prilavia.server.controller.SrvController.StatsRunner.Pools;
import com.prilavia.server.controller.SrvController.StatsRunner.Sys;
import com.prilavia.server.controller.SrvController.StatsRunner.Threads;
import com.prilavia.server.mon.SrvMonAppStats;
import com.prilavia.server.mon.SrvMonHeartbeatMessage;
import com.prilavia.server.mon.SrvMonUtil;
import com.prilavia.server.mon.cnc.ISrvMonCommandDescription;
import com.prilavia.tools.RobinToolHostCollectionHandler.ServerHandler;
import com.prilavia.tools.interactive.InteractiveTool;
import com.prilavia.tools.interactive.commands.AnnotatedCommand;
import com.prilavia.tools.interactive.commands.AnnotatedCommand.Command;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * main builds one instance and hands control to its InteractiveTool, whose command loop dispatches
 * to the inner command classes below; the outer fields are the state those commands share.
 */
public class RobinTool
{
    /**
     * Pairs a system with the script created for it at startup, so switching back to a system
     * resumes that same script object with its queued commands and current position. A script
     * created by 'load' is not stored here, so switching away and back yields the startup script
     * again.
     */
    private final class SystemContext
    {
        final com.prilavia.robin.System _system;
        final com.prilavia.robin.Script _script;
        
        /**
         * Both references are kept as given and never reassigned, so a context always returns the
         * same script instance for its system.
         */
        SystemContext(com.prilavia.robin.System system, com.prilavia.robin.Script script)
        {
            _system = system;
            _script = script;
        }
    }
    
    /**
     * Installs itself as the SIGINT handler the moment it is constructed, because the field
     * initializer calls Signal.handle and keeps the previous handler. Constructing it is therefore
     * the registration step, and close must run afterwards or Ctrl-C would keep being captured
     * after the stats command returns.
     */
    private final class SigINTHandler implements SignalHandler
    {
        private final Signal signal = new Signal("INT");
        private final SignalHandler oldHandler = Signal.handle(signal, this);
        /**
         * Written only inside handle under this object's monitor; XvmStats reads it while holding
         * the same monitor, which makes the write visible to the waiting thread.
         */
        private boolean signalled;

        final boolean signalled() { return this.signalled; }
        
        /**
         * Reinstalls whatever handler was active before construction; the Signal object is reused
         * so the same signal is restored.
         */
        final void close()
        {
            Signal.handle(this.signal, this.oldHandler);
        }
        
        /**
         * Runs on the JVM's signal dispatch thread. The waiting thread holds the monitor while it
         * checks the flag and releases it only inside wait(), so this block cannot run between the
         * check and the wait, and a Ctrl-C is never missed.
         */
        @Override
        public final void handle(Signal sig)
        {
            synchronized(this)
            {
                this.signalled = true;
                notifyAll();
            }
        }
    }
    
    /**
     * Base for commands that do not act immediately: each appends one line to the working script
     * and then lists the script, leaving execution to 'go' or 'step'. Subclasses supply only the
     * keyword, their keywords() and help text.
     */
    private abstract class ScriptCommand extends com.prilavia.tools.interactive.commands.Command
    {
        final String _command;
        
        ScriptCommand(String command)
        {
            _command = command;
        }
        
        /**
         * Rebuilds the script line from the keyword and the raw tokens. For example, 'provision'
         * with args ["all", "xvms"] becomes "provision all xvms" before parsing. Any Throwable
         * from parsing or from the listing is reported through error() and is not rethrown into
         * the command loop. With no working script the message goes to System.err instead of the
         * console.
         */
        public final void run(String[] args)
        {
            if (_script != null)
            {
                StringBuilder sb = new StringBuilder(_command);
                for (String arg : args) sb.append(" ").append(arg);
    
                try
                {
                    _script.parseCommandLine(sb.toString(), -1, false);
                    console().info("Command added.");
                    (new Script()).execute();
                    console().info("Use 'go' or 'step' to execute.");
                }
                catch (Throwable e)
                {
                    error("Error executing '" + _command + "': " + e.getMessage(), e);
                }
            }
            else System.err.println("No working script. select a system or load a script");
        }
    };

    /**
     * Holds the last system chosen with 'switch'. Switch stores it through 'set currentSystem',
     * and the startup task replays 'switch' with it when it is non-blank. That replay also
     * refreshes the stored value.
     */
    @InteractiveTool.ConfigProperty(name="currentSystem", defaultValue="", description="Sets the value of the current system")
    private String currentSystem;
    
    /**
     * Value in seconds, handed unchanged to setXVMLaunchTimeout, both once at startup and on each
     * change through the handler registered in the pre-command-loop task.
     */
    @InteractiveTool.ConfigProperty(name="serverLaunchTimeout", defaultValue="5", description="Sets the timeout for server launches in seconds. This value may be increased if the server launches are occurring successfully but timing out.")
    private int serverLaunchTimeout = 30;
    
    /**
     * Kept in seconds as a double and converted to integer milliseconds for the controller, e.g.
     * 2.5 becomes 2500. Any fraction of a millisecond is dropped by the int cast.
     */
    @InteractiveTool.ConfigProperty(name="serverCommandTimeout", defaultValue="30", description="Sets the timeout for synchronous server requests in seconds. This value may be increased if long running server commands time out.")
    private double serverCommandTimeout = 30;
    
    /**
     * Owns the command loop, the console, the config properties, and the pre-loop and close
     * callbacks. It is created at field initialization so the constructor can register commands on
     * it before anything else exists.
     */
    private final InteractiveTool _interactiveTool = new InteractiveTool("Robin Interactive Tool", null, ManifestProductInfo.loadProductInfo("nvx-robin"));
    /**
     * Null until the pre-command-loop task runs. The close hook and most commands dereference it,
     * so those commands only work inside the loop.
     */
    private Controller _controller;    
    /**
     * Opened on the controller at startup. The stats commands look up per-XVM server handlers
     * through it, and the close hook closes it before the controller.
     */
    private RobinToolHostCollectionHandler _hostCollectionHandler;
    /**
     * System name to context, filled once at startup; it is never changed afterwards, so systems
     * added later are not visible until restart.
     */
    private Map<String, SystemContext> _systems;
    /**
     * Working system. Only 'switch' sets it, and 'load', 'run' and 'dump' depend on it.
     */
    private com.prilavia.robin.System _system;
    /**
     * Working script. 'switch' sets it to the system's stored script, and 'load' replaces it with
     * a new one. Every script-editing command and every ScriptCommand checks it for null first.
     */
    private com.prilavia.robin.Script _script;
    
    /**
     * Only registers commands and callbacks. Nothing here talks to the controller, so constructing
     * the tool cannot fail because of controller setup.
     */
    private RobinTool() throws Exception
    {
        // Register commands
        _interactiveTool.registerAnnotatedCommands(this);

        _interactiveTool.registerCommand(new Assume());
        _interactiveTool.registerCommand(new Cleanup());
        _interactiveTool.registerCommand(new Collect());
        _interactiveTool.registerCommand(new Configure());
        _interactiveTool.registerCommand(new Deploy());
        _interactiveTool.registerCommand(new Instruct());
        _interactiveTool.registerCommand(new Launch());
        _interactiveTool.registerCommand(new Provision());
        _interactiveTool.registerCommand(new Shutdown());
        _interactiveTool.registerCommand(new Validate());
        _interactiveTool.registerCommand(new Wait());

        // Controller and systems setup
        _interactiveTool.addPreCommandLoopTask(new Runnable()
        {
            // Runs once before the command loop starts. Each failure is wrapped in a
            // RuntimeException that names the failing step, so one bad system or a listener error
            // stops startup rather than leaving half-built state.
            @Override
            public void run()
            {
                // Create controller
                try { _controller = new Controller(); }
                catch (Exception e) { throw new RuntimeException("Error starting controller: " + e.getMessage(), e); }

                // Attach controller host collection listener
                try
                {
                    // Opened after the controller exists because the handler is built on it; the
                    // stats commands need it open to find server handlers.
                    _hostCollectionHandler = new RobinToolHostCollectionHandler(_interactiveTool, _controller);
                    _hostCollectionHandler.open();
                }
                catch (Exception e) { throw new RuntimeException("Error opening the host collection listener: " + e.getMessage(), e); }
                
                // Prepare systems map
                _systems = new HashMap<String, SystemContext>();
                // Each system gets a System rooted at the controller's resolved home and its own
                // fresh script. An exception for any single system aborts the whole task, not just
                // that entry.
                for (String systemName : _controller.getSystemNames())
                {
                    try
                    {
                        com.prilavia.robin.System system = new com.prilavia.robin.System(systemName, _controller.resolveSystemHome(systemName), _controller);
                        com.prilavia.robin.Script script = _controller.createScript(system);
                        _systems.put(systemName, new SystemContext(system, script));
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException("Error fetching and preparing system map: " + e.getMessage(), e);
                    }
                }
                
                // Attach serverLaunchTimeout prop to invoke setter
                _interactiveTool.addConfigPropertyChangeHandler("serverLaunchTimeout", new InteractiveTool.PropertyChangeHandler()
                {
                    // Reads the annotated field instead of the value argument, so it applies
                    // whatever the field holds at the moment it is called.
                    public void onPropertyChange(String property, Object value)
                    {
                        _controller.setXVMLaunchTimeout(serverLaunchTimeout);
                    }
                });
                // Applies the starting value directly; the handler registered above covers only
                // later changes.
                _controller.setXVMLaunchTimeout(serverLaunchTimeout);
                
                // Attach serverCommandTimeout prop to invoke setter and init
                _interactiveTool.addConfigPropertyChangeHandler("serverCommandTimeout", new InteractiveTool.PropertyChangeHandler()
                {
                    // Same conversion as at startup: seconds times 1000, truncated to int
                    // milliseconds.
                    public void onPropertyChange(String property, Object value)
                    {
                        _controller.setXVMCommandTimeout((int)(serverCommandTimeout * 1000.0));
                    }
                });
                // Initial command timeout, e.g. the field's 30 seconds becomes 30000 milliseconds.
                // The 'switch' replay that follows runs after both timeouts are set.
                _controller.setXVMCommandTimeout((int)(serverCommandTimeout * 1000.0));
                
                // Switch as configured
                if (currentSystem!=null && currentSystem.trim().length()>0)
                    _interactiveTool.executeCommand("switch " + currentSystem);
            }
        });       
        
        // Controller and systems cleanup
        _interactiveTool.addCloseHook(new Runnable()
        {
            // Runs when the tool closes. The listener is closed first, and its errors are only
            // logged, so the controller is still closed even if closing the listener fails.
            @Override
            public void run()
            {
                try
                {
                    _hostCollectionHandler.close(); 
                } 
                catch(Exception e) 
                {
                    _interactiveTool.error("Error closing host collection listener", e);
                }
                // Closed last because the host collection listener was opened on this controller.
                _controller.close();
            }
        });
    }

    /**
     * Prints the controller's distribution object through its toString; nothing else is shown.
     */
    @Command(keywords = "distribution", description = "This command lists the Talon distribution being used by the underlying Robin controller for to provision XVMs")
    public final class Distribution extends AnnotatedCommand
    {
        @Override
        public final void execute() throws Exception
        {
            console().info(_controller.getDistribution().toString());
        }
    }
    
    /**
     * Lists every known system, one per line. The iteration order is that of the HashMap, not
     * sorted.
     */
    @Command(keywords = "systems", description = "This command lists the deployed systems")
    public final class Systems extends AnnotatedCommand
    {
        @Override
        public final void execute() throws Exception
        {
            // The working system is prefixed with "* " and the others with two spaces, so names
            // line up; an empty map prints a placeholder.
            if (_systems.size() > 0)
            {
                for (String systemName : _systems.keySet())
                {
                    if (_system != null && systemName.equals(_system.getName()))
                    {
                        console().info("* " + systemName);
                    }
                    else
                    {
                        console().info("  " + systemName);
                    }
                }
            }
            else console().info("<no systems>");
        }
    }

    /**
     * Makes the named system current and restores the script created for it at startup.
     */
    @Command(keywords = "switch", description = "This command sets the current working system and switches the working script to the current working system's working script.")
    public final class Switch extends AnnotatedCommand
    {
        @Argument(position = 1, name = "systemName", required = true, description = "The name of the system.")
        String systemName;

        @Override
        public final void execute() throws Exception
        {
            // The system is looked up first; only a valid name cleans up the script being left.
            SystemContext context = _systems.get(systemName);
            if (context != null)
            {
                // Cleans up the script being left before swapping. Switching to the system already
                // current also runs cleanup, on that same script, which then stays the working
                // script.
                if (_script != null)
                {
                    console().info("Cleaning up current...");
                    _script.cleanup();
                }
                
                // Both fields come from one context, so the working system and script always
                // belong together after a switch.
                _system = context._system;
                _script = context._script;
                
                // After this message the name is persisted through the currentSystem property. At
                // startup that property triggers the 'switch' replay, which sets it again to the
                // same value.
                console().info("Switched to system '" + systemName + "'");
                
                // Store last system
                _interactiveTool.executeCommand("set currentSystem " + systemName);
            }
            else throw new IllegalArgumentException("invalid system '" + systemName + "'");
        }
    }

    /**
     * Builds a new script for the working system from a file under the system's scripts directory,
     * then makes it the working script.
     */
    @Command(keywords = "load", description = "This command loads a script from a file and sets the loaded script as the working script")
    public final class Load extends AnnotatedCommand
    {
        @Argument(position = 1, name = "scriptName", required = true, description = "The name of the script. A script file with this name is expected to be in the <systemHome>/scripts directory.")
        String scriptName;

        @Argument(position = 2, name = "scriptParameters", required = false, description = "A comma delimited string of key value pairs to resolve script parameters. If supplied, script parameters will "
                + "be resolved using the supplied values. If any parameter cannot be resolved using the supplied parameters, then the parameter will be resolved using system environment variables and system properties")
        String scriptParameters;
        
        @Override
        public final void execute() throws Exception
        {
            // A system is required because the script is created for it.
            if (_system == null) throw new IllegalStateException("no working system. set a working system via the 'switch' command");
            
            // The previous working script is replaced as it is; unlike 'switch', no cleanup is
            // called on it. The new script is not put into _systems, so a later 'switch' returns
            // to the startup script.
            _script = _controller.createScript(_system).parseFromFile(scriptName, scriptParameters);
        }
    }

    /**
     * Moves the working script's position back to its first command, so the next 'go' starts from
     * the beginning.
     */
    @Command(keywords = "rewind", description = "This command rewinds the working script's current command pointer to the beginning of the script. "
            + "Thiswill " + "cause a subsequent invocation of the 'run' command to start from the beginning of the script")
    public final class Rewind extends AnnotatedCommand
    {
        @Override
        public final void execute() throws Exception
        {
            if (_script != null) _script.rewind();
            else throw new IllegalStateException("no working script. select a system or load a script");
        }
    }

    /**
     * Empties the working script's command list; a null working script is reported as an
     * IllegalStateException to the command loop.
     */
    @Command(keywords = "clear", description = "This command clears the working script's command set")
    public final class Clear extends AnnotatedCommand
    {
        @Override
        public final void execute() throws Exception
        {
            if (_script != null) _script.clear();
            else throw new IllegalStateException("no working script. select a system or load a script");
        }
    }

    /**
     * Delegates to truncate with the given position; per the description the entry at pos is
     * removed along with everything after it.
     */
    @Command(keywords = "truncate", description = "This command truncates the working script's command set from a specified point (inclusive) to the end of the script")
    public final class Truncate extends AnnotatedCommand
    {
        @Argument(position = 1, name = "pos", required = true, description = "The position in the script from which point on the script is truncated")
        int pos;

        @Override
        public final void execute() throws Exception
        {
            if (_script != null) _script.truncate(pos);
            else throw new IllegalStateException("no working script. select a system or load a script");
        }
    }

    /**
     * Runs the working script from its current position.
     */
    @Command(keywords = "go", description = "This command runs all script commands entered since the last prior invocation of 'go'. If 'rewind' was invoked since the last "
            + "'go' invocation, then all commands from the beginning of the script will be invoked")
    public final class Go extends AnnotatedCommand
    {
        @Override
        public final void execute() throws Exception
        {
            if (_script != null)
            {
                // Runs only while the position is before the end. With 3 commands and current() at
                // 3, this prints "end of script" instead of calling run.
                if (_script.current() < _script.commands().size()) _script.run();
                else console().info("end of script");
            }
            else throw new IllegalStateException("no working script. select a system or load a script");
        }
    }

    /**
     * Runs up to count commands from the current position; count defaults to 1 when no argument is
     * given.
     */
    @Command(keywords = "step", description = "This command runs a specified number of script commands starting from the script's current command")
    public final class Step extends AnnotatedCommand
    {
        @Argument(position = 1, name = "count", required = false, defaultValue = "1", description = "The number of commands to run")
        int count;

        @Override
        public final void execute() throws Exception
        {
            if (_script != null)
            {
                // Same end-of-script guard as 'go', so stepping past the last command prints a
                // message rather than calling run.
                if (_script.current() < _script.commands().size()) _script.run(count);
                else console().info("end of script");
            }
            else throw new IllegalStateException("no working script. select a system or load a script");
        }
    }

    /**
     * Parses and runs a script file in one go. The script is built for the working system but kept
     * in no field, so the working script and its position are untouched.
     */
    @Command(keywords = "run", description = "This command runs a script from a file. It does not change the working script")
    public final class Run extends AnnotatedCommand
    {
        @Argument(position = 1, name = "scriptName", required = true, description = "The name of the script. A script file with this name is expected to be in the <systemHome>/scripts directory.")
        String scriptName;

        @Argument(position = 2, name = "scriptParameters", required = false, description = "A comma delimited string of key value pairs to resolve script parameters. If supplied, script parameters will"
                + " be resolved using the supplied values. If any parameter cannot be resolved using the supplied parameters, then the parameter will be resolved using system environment variables and system properties")
        String scriptParameters;

        @Override
        public final void execute() throws Exception
        {
            if (_system == null) throw new IllegalStateException("no working system. set a working system via the 'switch' command");
            
            // Parameters, when given, are passed to parseFromFile together with the script name.
            _controller.createScript(_system).parseFromFile(scriptName, scriptParameters).run();
        }
    }

    /**
     * Prints the working script. ScriptCommand also runs this listing after each added line.
     */
    @Command(keywords = "script", description = "This command outputs the contents of the working script to the console")
    public final class Script extends AnnotatedCommand
    {
        @Override
        public final void execute() throws Exception
        {
            if (_script != null)
            {
                List<com.prilavia.robin.Command> commands = _script.commands();
                if (commands.size() > 0)
                {
                    // The marker is chosen by list index, while the printed number is the
                    // command's own lineNum. If current() is 2, the third entry gets "* ". When
                    // current() equals the size, no entry is marked.
                    for (int i = 0; i < commands.size(); i++)
                    {
                        com.prilavia.robin.Command command = commands.get(i);
                        if (i == _script.current())
                            console().info("* " + command.lineNum() + ":" + command.line());
                        else console().info("  " + command.lineNum() + ":" + command.line());
                    }
                }
                else console().info("<script is empty>");
            }
            else throw new IllegalStateException("no working script. select a system or load a script");
        }
    }
    
    /**
     * Queues an 'assume' line so later shutdown and cleanup lines see the state the named script
     * would have produced.
     */
    public final class Assume extends ScriptCommand
    {
        /**
         * The keyword passed to super becomes the first word of each line this command adds to the
         * script.
         */
        Assume() { super("assume"); }

        public final void help()
        {
            console().info("assume\n" + 
                           "  This command adds an assume command to the working script. The assume command does a mock\n" + 
                           "  run of the script name supplied to the assume command to bring the working script state to \n" + 
                           "  a point as if the specified script was indeed run. This allows for commands such as shutdown \n" + 
                           "  and cleanup to work correctly\n" + 
                           "Usage:\n" + 
                           "  assume <scriptName> has run");
        }

        @Override
        public final String[] keywords()
        {
            return new String[] {"assume"};
        }
    }

    /**
     * Queues a 'provision' line; per its help text, provisioning an existing XVM wipes and
     * reinitializes it.
     */
    public final class Provision extends ScriptCommand
    {
        /**
         * Lines start with "provision", followed by the user's tokens, e.g. "provision the x1
         * xvm".
         */
        Provision() { super("provision"); }

        public final void help()
        {
             console().info("provision\n" + 
                            "  This command adds a 'provision' command to the working script. A provision command \n" + 
                            "  provisions one or more XVMs. Provisioning an existing XVM will wipe the XVM clean and \n" + 
                            "  reinitialize it. Provisioning a non-existent XVM will provision the XVM fresh. The \n" + 
                            "  specified XVM must be one of XVMs in the current system description. Use the 'xvms' \n" + 
                            "  command to view configured XVMs\n" + 
                            "Usage:\n" + 
                            "  provision the <xvmName> xvm | all xvms");
        }

        @Override
        public final String[] keywords() { return new String[] {"provision"}; }
    }

    /**
     * Queues a 'configure' line for one XVM or for all of them.
     */
    public final class Configure extends ScriptCommand
    {
        Configure() { super("configure"); }

        public final void help()
        {
            console().info("configure\n" + 
                           "  This adds a 'configure' command to the working script. A configure command configures a specified \n" + 
                           "  XVM or all XVMs configured in the working system.\n" + 
                           "Usage:\n" + 
                           "  configure the <xvmName> xvm | all xvms\n");
        }

        @Override
        public final String[] keywords() { return new String[] {"configure"}; }
    }

    /**
     * Queues a 'deploy' line that copies the system's jars and resources to an XVM's location.
     */
    public final class Deploy extends ScriptCommand
    {
        Deploy() { super("deploy"); }

        public final void help()
        {
            console().info("deploy\n" + 
                           "  This command adds a 'deploy' command to the working script. A deploy command deploys a system's jars and resources\n" + 
                           "  to an XVM's location.\n" + 
                           "Usage:\n" + 
                           "  deploy to the <xvmName> xvm | to all xvms\n");
        }

        @Override
        public final String[] keywords() { return new String[] {"deploy"}; }
    }

    /**
     * Queues a 'launch' line for a single named XVM.
     */
    public final class Launch extends ScriptCommand
    {
        Launch() { super("launch"); }

        public final void help()
        {
            console().info("launch\n" + 
            		       "  This command adds a 'launch' command to the working script. A launch command launches an XVM.\n" + 
            		       "Usage:\n" + 
            		       "  launch the <xvmName> xvm\n");
        }

        @Override
        public final String[] keywords() { return new String[] {"launch"}; }
    }

    /**
     * Queues an 'instruct' line that sends a command, with optional parameters, to an app in an
     * XVM.
     */
    public final class Instruct extends ScriptCommand
    {
        Instruct() { super("instruct"); }

        public final void help()
        {
            console().info("instruct\n" + 
                           "  This command adds an instruct command to the working script. An instruct command sends an instruction to \n" + 
                           "  an application running in an XVM.\n" + 
                           "Usage:\n" + 
                           "  instruct the <appName> app in the <xvmName> xvm to <command> [with <params>]\n");
        }

        @Override
        public final String[] keywords() { return new String[] {"instruct"}; }
    }

    /**
     * Queues a 'wait' line that repeats an app command until the app answers with success.
     */
    public final class Wait extends ScriptCommand
    {
        Wait() { super("wait"); }

        public final void help()
        {
            console().info("wait\n" + 
                           "  This command adds a 'wait' command to the working script. A wait command repeatedly issues a command to an \n" + 
                           "  application running in an XVM app until the app responds with success.\n" + 
                           "Usage:\n" + 
                           "  wait until the <appName> app in the <xvmName> xvm is <command> [with <params>]\n");
        }

        @Override
        public final String[] keywords() { return new String[] {"wait"}; }
    }

    /**
     * Queues a 'validate' line comparing an app command's return value with an expected value.
     */
    public final class Validate extends ScriptCommand
    {
        Validate() { super("validate"); }

        public final void help()
        {
            console().info("validate\n" + 
                           "  This command adds a 'validate' command to the working script. A validate command validates that the return value \n" + 
                           "  of a command issued to an application running in an XVM matches a specified value.\n" + 
                           "Usage:\n" + 
                           "  validate the <appName> app in the <xvmName> xvm <command> is <value>\n");
        }

        @Override
        public final String[] keywords() { return new String[] {"validate"}; }
    }

    /**
     * Queues a 'collect' line that records an app command's output under an identifier.
     */
    public final class Collect extends ScriptCommand
    {
        Collect() { super("collect"); }

        public final void help()
        {
            console().info("collect\n" + 
                           "  This command adds a 'collect' command to the working script. A collect command collects artifacts from an application.\n" +
                           "  running in an XVM\n" +
                           "Usage:\n" + 
                           "  collect <command> from the <appName> app in the <xvmName> xvm record as <identifier>\n");
        }

        @Override
        public final String[] keywords() { return new String[] {"collect"}; }
    }

    /**
     * Queues a 'shutdown' line for the XVMs started by the working script.
     */
    public final class Shutdown extends ScriptCommand
    {
        Shutdown() { super("shutdown"); }

        public final void help()
        {
            console().info("shutdown\n" + 
                           "  This command adds a 'shutdown' command to the working script. A shutdown command shuts down all xvms started by the working script.\n" + 
                           "Usage:\n" + 
                           "  shutdown\n");
        }

        @Override
        public final String[] keywords() { return new String[] {"shutdown"}; }
    }

    /**
     * Queues a 'cleanup' line that undoes executed commands in reverse order.
     */
    public final class Cleanup extends ScriptCommand
    {
        Cleanup() { super("cleanup"); }

        public final void help()
        {
            console().info("cleanup\n" + 
                           "  This command adds a 'cleanup' command to the working script. A cleanup command executes cleanup for each of the executed commands in \n" + 
                           "  reverse order in the working script.\n" + 
                           "Usage:\n" + 
                           "  cleanup\n");
        }

        @Override
        public final String[] keywords() { return new String[] {"cleanup"}; }
    }

    /**
     * Prints two sections: every host and XVM the controller has discovered, compared with the
     * working system's configuration, and then the configured XVMs that were not discovered.
     */
    @Command(keywords = "dump", description = "This command dumps the state of the current system (selected via the 'switch' command)")
    public final class Dump extends AnnotatedCommand
    {
        @Override
        public final void execute() throws Exception
        {
            // Starts as every configured XVM keyed by name. Each discovered server with a matching
            // name is removed, so whatever is left at the end is exactly the
            // configured-but-undiscovered set. With no working system it stays empty.
            Map<String, XVM> undiscoveredXvms = new HashMap<String, XVM>();
            if (_system != null)
            {
                for (XVM xvm : _system.getXVMs()) undiscoveredXvms.put(xvm.name(), xvm);
            }
            
            console().info("");
            console().info("XVMs Discovered");
            console().info("---------------");

            if (_controller.getModel().getHostCollection().getHosts().size() > 0)
            {
                for (Host host : _controller.getModel().getHostCollection().getHosts())
                {
                    console().info("Host '" + host.getAddress().toString() + "' {");
                    int xvmCount = 0;
                    for (Server server : host.getServers())
                    {
                        XVM xvm;
                        // The remove both fetches the config entry and marks it discovered. "Y"
                        // means the server's name is in the working system's configuration, "N"
                        // that it is not.
                        boolean xvmInConfig = (xvm = undiscoveredXvms.remove(server.getName())) != null;
                        xvmCount++;
                        console().info("..." + "XVM '" + server.getName() + "' (" + (xvmInConfig ? "Y" : "N") + ", " + server.getState() + ") {");
                       
                        Set<String> unloadedApps = new HashSet<String>();
                        // Collects the app names the configuration puts in this XVM; apps the
                        // server reports are removed below, leaving the configured apps that are
                        // not loaded.
                        if (xvm != null) for (Model.Servers.Server.Apps.App unloadedApp : xvm.ddlElement().getApps().getApp()) unloadedApps.add(unloadedApp.getName());
                        int appCount = 0;
                        for (App app : server.getApps())
                        {
                            boolean appInConfig = unloadedApps.remove(app.getName());
                            appCount ++;
                            // The flag is "Y" for an app named Admin in any case. For other apps
                            // it is "Y" or "N" depending on whether the configuration lists the
                            // app, or "?" when the XVM itself is not in the configuration. For
                            // example, app "foo" on an unconfigured XVM shows "?".
                            console().info("......" + "App '" + app.getName() + "' (" + (app.getName().equalsIgnoreCase("Admin") ? "Y" : xvm != null ? (appInConfig ? "Y" : "N") : "?") + ", " + app.getState() + ") {");
                            console().info(".........Clients");
                            if (app.getClients().size() > 0)
                            {
                                for (AppClient client : app.getClients()) console().info(".............'" + client.getName() + "'");
                            }
                            else console().info(".............<no clients>'");
                            console().info(".........Flows");
                            if (app.getFlows().size() > 0)
                            {
                                for (AppFlow flow : app.getFlows()) console().info(".............'" + flow.getId() + "'");
                            }
                            else console().info(".............<no flows>'");
                            console().info(".........Bus Connections");
                            if (app.getBuses().size() > 0)
                            {
                                for (AppBus bus : app.getBuses())
                                {
                                    console().info(".............'" + bus.getName() + "' (" + bus.getState() + ")");
                                    if (bus.getChannels().size() > 0)
                                    {
                                        for (AppChannel channel : bus.getChannels()) console().info("................'" + channel.getName() + "'");
                                    }
                                    else console().info("................<no channels>'");
                                }
                            }
                            else console().info(".............<no buses>'");
                            console().info("......}");
                        }
                        // Configured apps the server did not report are listed with the Unloaded
                        // state and counted, so an XVM with only such apps does not print "<no
                        // apps>".
                        for (String appName : unloadedApps)
                        {
                            appCount ++;
                            console().info("......" + "App '" + appName + "' (in xvm, " + App.State.Unloaded + ")");
                        }
                        if (appCount==0) console().info("......<no apps>");
                        console().info("...}");
                    }
                    // A host with no servers still gets a line inside its braces.
                    if (xvmCount==0) console().info("...<no discovered xvms>");
                    console().info("}");
                }
            }
            else console().info("<none>");
            
            console().info("");
            console().info("XVMs In Config But Not Discovered");
            console().info("---------------------------------");
            // This section needs a working system, since the undiscovered set was filled only from
            // it.
            if (_system != null)
            {
                if (undiscoveredXvms.size() > 0)
                {
                    for (XVM xvm : undiscoveredXvms.values())
                    {
                        console().info("..." + "XVM '" + xvm.name() + "' {");
                        int appCount = 0;
                        for (Model.Servers.Server.Apps.App unloadedApp : xvm.ddlElement().getApps().getApp())
                        {
                            appCount ++;
                            console().info("......" + "App '" + unloadedApp.getName() + "' ");
                        }
                        if (appCount==0) console().info("......<no apps>");
                        console().info("...}");
                    }
                }
                else console().info("<none>");
            }
            else console().info("<no selected working system>");
            
            console().info("");
        }
    }
    
    /**
     * Shared blocking loop for the heartbeat stats commands; subclasses differ only in the event
     * handler they pass.
     */
    abstract class XvmStats extends AnnotatedCommand
    {
        /**
         * Attaches the handler to the XVM's server handler, then blocks this command thread until
         * Ctrl-C. The nested finally blocks restore the previous SIGINT handler and then detach
         * the event handler, even when an exception escapes. An unknown XVM name prints a message
         * and returns at once.
         */
        protected final void execute(String xvmName, Server.EventHandler eventHandler) throws Exception 
        {
            ServerHandler handler = _hostCollectionHandler.getServerHandler(xvmName);
            if (handler != null)
            {
                console().info("*** Press CTRL-C to stop ***");

                handler.addDelegate(eventHandler);
                try
                {
                    // Construction installs the SIGINT handler. Every path from here reaches close
                    // in the finally block below.
                    SigINTHandler sigintHandler = new SigINTHandler();
                    try
                    {                
                        synchronized(sigintHandler)
                        {
                            while (!sigintHandler.signalled()) 
                            {
                                // Interrupts are swallowed and the loop rechecks the flag, so only
                                // a SIGINT ends the wait.
                                try { sigintHandler.wait(); } catch (InterruptedException interrupted) {/*IGNORE*/}
                            }
                        }
                    }
                    finally { sigintHandler.close(); }
                }
                finally { handler.removeDelegate(eventHandler); }
            }
            else console().info("<unknown XVM '" + xvmName + "'>");
        }
    }
    
	/**
	 * Prints, for each heartbeat from the named XVM, a system summary followed by pool statistics.
	 */
	@Command(keywords="pstats", description="Listens for XVM heartbeats and dumps pool stats from received heartbeats")
    public final class XvmPoolStats extends XvmStats
    {
		@Argument(position=1, name="xvmName", required=true, description="The name of the XVM whose pool stats to dump")
        String xvmName;
        
        /**
         * Only onHeartbeat does work; state, app and trace events are ignored.
         */
        private final class EventHandler implements Server.EventHandler
        {
            /**
             * One Pools instance per command invocation, reused for every heartbeat this handler
             * receives.
             */
            private final Pools pools = new Pools();

            @Override
            public final void onStateChange(Server.State state) {}
            
            @Override
            public final void onAppUp(App app) {}

            @Override
            public final void onAppDown(App app) {}
            
            @Override
            public final void onTraceRecord(String record) {}

            @Override
            public final void onHeartbeat(SrvMonHeartbeatMessage message) 
            {
                StringBuilder sb = new StringBuilder();
                sb.append("\n");
                // The header gets the collection start wall time, server name, pid, number of
                // entries in the apps info array, system stats, and collection duration computed
                // as end minus start.
                Sys.formatForPrint(message.getCollectionStartWallTime(), message.getServerName(), message.getServerPid(), message.getAppsInfo().length, message.getSysStats(), message.getCollectionEndTime() - message.getCollectionStartTime(), sb);
                sb.append("\n");
                pools.formatForPrint(message.getPoolStatsIterator(), sb);
                console().info(sb.toString());
            }
        }
        
        public final void execute() throws Exception
        {
        	execute(xvmName, new EventHandler());
        }
	}
    
    /**
     * Same as pstats, but the section after the system summary shows thread statistics.
     */
    @Command(keywords="tstats", description="Listens for XVM heartbeats and dumps thread stats from received heartbeats")
    public final class XvmThreadStats extends XvmStats
    {
        @Argument(position=1, name="xvmName", required=true, description="The name of the XVM whose thread stats to dump")
        String xvmName;
        
        private final class EventHandler implements Server.EventHandler
        {
            private final Threads threads = new Threads();

            @Override
            public final void onStateChange(Server.State state) {}
            
            @Override
            public final void onAppUp(App app) {}

            @Override
            public final void onAppDown(App app) {}
            
            @Override
            public final void onTraceRecord(String record) {}

            @Override
            public final void onHeartbeat(SrvMonHeartbeatMessage message) 
            {
                StringBuilder sb = new StringBuilder();
                sb.append("\n");
                Sys.formatForPrint(message.getCollectionStartWallTime(), message.getServerName(), message.getServerPid(), message.getAppsInfo().length, message.getSysStats(), message.getCollectionEndTime() - message.getCollectionStartTime(), sb);
                sb.append("\n");
                // Thread stats come from the message's system stats, the same object passed to the
                // header.
                threads.formatForPrint(message.getSysStats(), sb);
                console().info(sb.toString());
            }
        }
        
        public final void execute() throws Exception
        {
        	execute(xvmName, new EventHandler());
        }
	}
    
    /**
     * Adds a lookup of one app's stats inside a heartbeat for the per-app stats commands.
     */
    abstract class XvmAppStats extends XvmStats
    {
        /**
         * Matches the app name case-insensitively and returns the first match. It returns null
         * when the message has no stats array or no entry matches.
         */
        protected final SrvMonAppStats getAppStats(SrvMonHeartbeatMessage message, String appName)
        {
            SrvMonAppStats[] appsStats = message.getAppsStats();
            if (appsStats != null)
            {
                for (SrvMonAppStats appStats : appsStats)
                {
                    if (appName.equalsIgnoreCase(appStats.getAppName()))
                    {
                        return appStats;
                    }
                }
            }
            return null;
        }
    }
    
    /**
     * Template for the per-app throughput commands. Subclasses supply the entity type, XVM and
     * app, and optionally an entity name. The single heartbeat handler here formats whichever
     * entity type they choose.
     */
    abstract class XvmAppEntityThroughputStats extends XvmAppStats
    {
        protected abstract EntityType entityType();
    	protected abstract String xvmName();
    	protected abstract String appName();
    	/**
    	 * Null by default; only the bus binding command overrides it, so the other entity types
    	 * pass null as the name.
    	 */
    	protected String entityName() { return null; }
    	
        private final class EventHandler implements Server.EventHandler
        {
            /**
             * One Apps formatter per invocation, reused across heartbeats.
             */
            private final Apps apps = new Apps();

            @Override
            public final void onStateChange(Server.State state) {}
            
            @Override
            public final void onAppUp(App app) {}

            @Override
            public final void onAppDown(App app) {}
            
            @Override
            public final void onTraceRecord(String record) {}

            @Override
            public final void onHeartbeat(SrvMonHeartbeatMessage message) 
            {
                StringBuilder sb = new StringBuilder();
                sb.append("\n");
                Sys.formatForPrint(message.getCollectionStartWallTime(), message.getServerName(), message.getServerPid(), message.getAppsInfo().length, message.getSysStats(), message.getCollectionEndTime() - message.getCollectionStartTime(), sb);
                sb.append("\n");
                SrvMonAppStats appStats = getAppStats(message, appName());
                if (appStats  != null)
                {
                    // The time argument is the midpoint of collection start and end divided by
                    // 1,000,000, done in one step as a division by 2,000,000. For example, start
                    // 4,000,000,000 and end 6,000,000,000 give 10,000,000,000 / 2,000,000 = 5000.
                    apps.formatForPrint(entityType(), entityName(), appStats, (message.getCollectionStartTime() + message.getCollectionEndTime())/2000000, sb);
                }
                else
                {
                    // When the named app is missing from a heartbeat, a marker line is printed
                    // instead, and listening continues.
                    sb.append("[**** No app '" + appName() + "' in received heartbeat ****]");
                }
                console().info(sb.toString());
            }
        }
        
        /**
         * Reads xvmName through the subclass accessor because the argument fields are declared in
         * the subclasses.
         */
        public final void execute() throws Exception
        {
        	execute(xvmName(), new EventHandler());
        }
	}
    
    
    /**
     * Engine throughput for one app; it binds the keyword to the Engine entity type.
     */
    @Command(keywords="etstats", description="Listens for XVM heartbeats and dumps application engine throughput stats from received heartbeats")
    public final class XvmAppEngineThroughputStats extends XvmAppEntityThroughputStats
    {
        @Argument(position=1, name="xvmName", required=true, description="The name of the XVM running the apps whose stats to dump")
        String xvmName;
        
        @Argument(position=2, name="appName", required=true, description="The name of the application whose stats to dump")
        String appName;
        
        @Override
        protected final EntityType entityType() { return EntityType.Engine; }

        @Override
        protected final String xvmName() { return xvmName; }

        @Override
        protected final String appName() { return appName; }
    }
    
    
    /**
     * Store binding throughput for one app.
     */
    @Command(keywords="ststats", description="Listens for XVM heartbeats and dumps application store binding throughput stats from received heartbeats")
    public final class XvmAppStoreThroughputStats extends XvmAppEntityThroughputStats
    {
        @Argument(position=1, name="xvmName", required=true, description="The name of the XVM running the app whose store stats to dump")
        String xvmName;
        
        @Argument(position=2, name="appName", required=true, description="The name of the app whose stats to dump")
        String appName;
        
        @Override
        protected final EntityType entityType() { return EntityType.StoreBinding; }

        @Override
        protected final String xvmName() { return xvmName; }

        @Override
        protected final String appName() { return appName; }
    }
    
    
    /**
     * Store binding persister throughput for one app.
     */
    @Command(keywords="ptstats", description="Listens for XVM heartbeats and dumps application store binding persister throughput stats from received heartbeats")
    public final class XvmAppStorePersisterThroughputStats extends XvmAppEntityThroughputStats
    {
        @Argument(position=1, name="xvmName", required=true, description="The name of the XVM running the app whose stats to dump")
        String xvmName;
        
        @Argument(position=2, name="appName", required=true, description="The name of the app whose stats to dump")
        String appName;
        
        @Override
        protected final EntityType entityType() { return EntityType.StoreBindingPersister; }

        @Override
        protected final String xvmName() { return xvmName; }

        @Override
        protected final String appName() { return appName; }
    }
    
    
    /**
     * Store binding ICR sender throughput for one app.
     */
    @Command(keywords="itstats", description="Listens for XVM heartbeats and dumps application store binding ICR sender throughput stats from received heartbeats")
    public final class ServerAppStoreBindingICRSenderThroughputStats extends XvmAppEntityThroughputStats
    {
        @Argument(position=1, name="xvmName", required=true, description="The name of the XVM running the app whose stats to dump")
        String xvmName;
        
        @Argument(position=2, name="appName", required=true, description="The name of the app whose stats to dump")
        String appName;
        
        @Override
        protected final EntityType entityType() { return EntityType.StoreBindingICRSender; }

        @Override
        protected final String xvmName() { return xvmName; }

        @Override
        protected final String appName() { return appName; }
    }
    
    
    /**
     * Bus binding throughput for one app and one named binding, the only variant that passes an
     * entity name.
     */
    @Command(keywords="btstats", description="Listens for XVM heartbeats and dumps application bus binding throughput stats from received heartbeats")
    public final class XvmAppBusBindingThroughputStats extends XvmAppEntityThroughputStats
    {
        @Argument(position=1, name="xvmName", required=true, description="The name of the XVM running the app whose stats to dump")
        String xvmName;
        
        @Argument(position=2, name="appName", required=true, description="The name of the app whose stats to dump")
        String appName;
        
        /**
         * Returned by entityName, so the formatter receives this binding name alongside the
         * BusBinding type.
         */
        @Argument(position=3, name="busBindingName", required=true, description="The name of the bus binding whose stats to dump")
        String busBindingName;
        
        @Override
        protected final EntityType entityType() { return EntityType.BusBinding; }

        @Override
        protected final String xvmName() { return xvmName; }

        @Override
        protected final String appName() { return appName; }

        @Override
        protected final String entityName() { return busBindingName; }
    }
	
	
	/**
	 * Looks the XVM up in the controller's model and calls stop on it; an unknown name is reported
	 * on the console rather than thrown.
	 */
	@Command(keywords="stop", description="This command stops an XVM")
    public final class XvmStop extends AnnotatedCommand 
    {
    	@Argument(position=1, name="xvmName", required=true, description="The name of the XVM to stop")
        String xvmName;
    	
		public final void execute() throws Exception
		{
			Server server = _controller.getModel().getServer(xvmName);
			if (server != null)
			{
				server.stop();
			}
			else console().error("<unknown XVM '" + xvmName + "'>");
		}
	}
	
	
	
	/**
	 * Same lookup as 'stop', but calls kill on the server.
	 */
	@Command(keywords="kill", description="This command kills an XVM")
    public final class XvmKill extends AnnotatedCommand 
    {
    	@Argument(position=1, name="xvmName", required=true, description="The name of the XVM to kill")
        String xvmName;
    	
		public final void execute() throws Exception
		{
			Server server = _controller.getModel().getServer(xvmName);
			if (server != null)
			{
				server.kill();
			}
			else console().error("<unknown XVM '" + xvmName + "'>");
		}
	}
	
	
	
	/**
	 * Lists an app's commands, optionally filtered by name or alias and optionally with full usage
	 * text.
	 */
	@Command(keywords="listAppCommands", description="This lists the commands available for an app")
    public final class XvmListAppCommands extends AnnotatedCommand 
    {
		/**
		 * With -u, each matching command's usage is printed on its own block instead of a
		 * comma-separated name list.
		 */
		@Option(shortForm='u', defaultValue="false", longForm="usage", description="Flag that can be specified to additionally show usage for the commands.")
		boolean showUsage = false;
		
    	@Argument(position=1, name="xvmName", required=true, description="The name of the XVM in which the app is running")
        String xvmName;
    	
    	@Argument(position=2, required=true, name="appName", description="The name of the app on which to list commands")
    	String appName;
    	
    	/**
    	 * "*" selects everything. Any other value is matched as a case-insensitive substring,
    	 * first of the name and then of each alias.
    	 */
    	@Argument(position=3, required=false, defaultValue="*", name="filter", description="Optionally can be specified to list only commands that contain this filter in their name. '*' indicates that all commands should be displayed")
    	String filter = "*";
    	    	
		public final void execute() throws Exception
		{
			Server server = _controller.getModel().getServer(xvmName);
			App app = null;
			if (server != null)
			{
				app = server.getApp(appName);
				if (app != null)
				{
					// The "*" check is made before lowercasing. For example, filter "Stat" becomes
					// "stat" and matches a command named "getStats" or one whose alias contains
					// "stat".
					boolean showAll = filter.equals("*");
					filter = filter.toLowerCase();
					int commandsMatched = 0;
					StringBuilder sb = new StringBuilder();
					for (ISrvMonCommandDescription command : app.getCommands())
					{
						boolean show = showAll;
						if (!show)
						{
							if (command.getName().toLowerCase().indexOf(filter) >= 0) show = true;
							if (!show)
							{
								// Aliases are checked only when the name did not match, and the
								// loop stops at the first matching alias so a command is counted
								// once.
								for (String alias : command.getAliasesEmptyIfNull())
								{
									if (alias.toLowerCase().indexOf(filter) >= 0)
									{
										show = true;
										break;
									}
								}
							}
						}
						if (show)
						{
							commandsMatched ++;
							if (showUsage) 
							{
								SrvMonUtil.printCommmandUsage(command, sb);
								sb.append("\n");
							}
							else 
							{
								// The separator is written before every name except the first,
								// giving "a, b, c" with no trailing comma.
								if (commandsMatched > 1) sb.append(", ");
								sb.append(command.getName());
							}
						}
					}
					console().info("Found '" + commandsMatched + " command" + (commandsMatched == 1 ? ":" : "s:"));
					console().info(sb.toString());
					// If the filter hid every command of an app that has some, the tool suggests
					// '*'. Otherwise, in name-only mode, it suggests -u for usage.
					if (commandsMatched == 0 && app.getCommands().length > 0)
                    {
                        console().info("Issue 'listAppCommands " + xvmName + " " + appName + " *' to show all commands.");
                    }
                    else if (!showUsage)
                    {
                        console().info("Issue 'listAppCommands -u " + xvmName + " " + appName + " <commandName>' to show usage.");
                    }
				}
				else console().error("<unknown app '" + appName + "'>");
			}
			else console().error("<unknown XVM '" + xvmName + "'>");
		}
	}
	
	
	
	/**
	 * Sends one command string to an app and prints its result. parseOptions is off so that tokens
	 * meant for the app command are not read as tool options.
	 */
	@Command(parseOptions=false, keywords="invoke", description= "This command invokes a command on an App. Issue 'listAppCommands <xvm> <app>' to see the list of commands an app supports")
    public final class XvmInvokeAppCommand extends AnnotatedCommand 
    {
		@Argument(position=1, name="xvmName", required=true, description="The name of the XVM in which the app is running")
        String xvmName;
    	
    	@Argument(position=2, required=true, name="appName", description="The name of the app on which the command should be invoked")
    	String appName;
    	
    	@RemainingArgs(name="command", requoteForSingleString=true, required=true, description="The command and arguments to invoke on the server (in the form of <command> <args1> ... <argN>).")
        String command;
		
		public final void execute() throws Exception
		{
			Server server = _controller.getModel().getServer(xvmName);
			App app = null;
			if (server != null)
			{
				app = server.getApp(appName);
				if (app != null)
				{
					// Only the first space matters; e.g. "setLevel debug" gives commandName
					// "setLevel". The name is used only in the error hint, while the full string
					// is sent to the app.
					int pos = command.indexOf(" ");
					// A command given without arguments is its own name
					String commandName = pos >= 0 ? command.substring(0, pos) : command;
					try 
					{
						// A null result prints plain "Success.". A timeout gets its own message
						// pointing at serverCommandTimeout, and other exceptions suggest the usage
						// listing for the command.
						Object result = app.invokeCommand(command);
						if (result != null) console().info("Success: " + result);
						else console().info("Success.");
					} 
					catch (EClientOpTimeoutException operationTimeout) { console().error("Command timed out. Try issuing 'set serverCommandTimeout <seconds>' to a higher value?"); }
					catch (Exception other) { console().error("Error invoking app command: " + other.getMessage() + " ... issue 'listAppCommands -u " + xvmName + " " + appName + " " + commandName + "' for usage", other); }
				}
				else console().error("<unknown app '" + appName + "'>");
			}
			else console().error("<unknown XVM '" + xvmName + "'>");
		}
	}
    
    
    /**
     * Names the thread, then blocks inside the InteractiveTool loop until it exits.
     */
    private final void run() throws Exception
    {
        Thread.currentThread().setName("X-RobinTool");
        _interactiveTool.run();
    }
    
    /**
     * Any Throwable from construction or from the loop is printed, and main then returns normally.
     */
    public static void main(String[] args) 
    {
    	try
    	{
			new RobinTool().run();
    	}
    	catch (Throwable t) { t.printStackTrace(); }
    }
}

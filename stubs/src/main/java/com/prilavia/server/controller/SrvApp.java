// Stand-in for the maker's runtime (XVM server): one app hosted by the server, its state, buses, flows and clients.
package com.prilavia.server.controller;

import com.prilavia.ddl.jaxb.Model;
import com.prilavia.deploy.App;
import com.prilavia.util.UtlText;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An app of the server. A configured app's main class is loaded from the run directory's jars/*.jar
 * and resources/ and instantiated on load; its buses, channels and flows open when it starts. The
 * app's commands are its public methods. The server calls these methods under its own lock, except
 * {@link #invoke}.
 */
final class SrvApp
{
    final String name;
    private final Model.Servers.Server.Apps.App config;
    App.State state = App.State.Unloaded;
    private Object instance;
    private URLClassLoader loader;
    private final Map<String, List<String>> buses = new LinkedHashMap<String, List<String>>();
    private final List<Integer> flows = new ArrayList<Integer>();
    final Set<String> clients = new LinkedHashSet<String>();
    final AtomicLong commandsDispatched = new AtomicLong();
    final AtomicLong commandsFailed = new AtomicLong();

    /**
     * A configured app, not yet loaded.
     */
    SrvApp(Model.Servers.Server.Apps.App config)
    {
        this.name = config.getName();
        this.config = config;
    }

    /**
     * A built-in app: always started, its commands those of the given object.
     */
    SrvApp(String name, Object builtIn)
    {
        this.name = name;
        this.config = null;
        this.instance = builtIn;
        this.state = App.State.Started;
    }

    void load() throws Exception
    {
        if (state != App.State.Unloaded) {
            throw new Exception("app '" + name + "' is already loaded");
        }
        if (config.getMainClass() == null) {
            throw new Exception("app '" + name + "' has no mainClass");
        }
        final List<URL> urls = new ArrayList<URL>();
        final File[] jars = new File("jars").listFiles((dir, file) -> file.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                urls.add(jar.toURI().toURL());
            }
        }
        final File resources = new File("resources");
        if (resources.isDirectory()) {
            urls.add(resources.toURI().toURL());
        }
        final URLClassLoader newLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), SrvApp.class.getClassLoader());
        try {
            instance = Class.forName(config.getMainClass(), true, newLoader).getDeclaredConstructor().newInstance();
        }
        catch (Exception | LinkageError e) {
            newLoader.close();
            throw new Exception("unable to load app '" + name + "' main class '" + config.getMainClass() + "' [" + e + "]");
        }
        loader = newLoader;
        state = App.State.Loaded;
    }

    void unload() throws Exception
    {
        checkNotBuiltIn("unloaded");
        if (state == App.State.Unloaded) {
            return;
        }
        stop();
        instance = null;
        try {
            loader.close();
        }
        catch (IOException e) {
            // the loader is dropped anyway
        }
        loader = null;
        state = App.State.Unloaded;
    }

    /**
     * Starts the app, opening the buses with their channels, and the flows, of its configuration.
     */
    void start() throws Exception
    {
        if (state == App.State.Unloaded) {
            throw new Exception("app '" + name + "' is not loaded");
        }
        if (state == App.State.Started) {
            return;
        }
        for (Model.Servers.Server.Apps.App.Bus bus : config.getBus()) {
            final List<String> channels = new ArrayList<String>();
            for (Model.Servers.Server.Apps.App.Bus.Channel channel : bus.getChannel()) {
                channels.add(channel.getName());
            }
            buses.put(bus.getName(), channels);
        }
        for (Model.Servers.Server.Apps.App.Flow flow : config.getFlow()) {
            flows.add(flow.getId());
        }
        state = App.State.Started;
    }

    /**
     * Stops the app, closing its buses and flows.
     */
    void stop() throws Exception
    {
        checkNotBuiltIn("stopped");
        if (state != App.State.Started) {
            return;
        }
        buses.clear();
        flows.clear();
        state = App.State.Stopped;
    }

    /**
     * @return the object whose methods are the app's commands.
     */
    Object startedInstance() throws Exception
    {
        if (state != App.State.Started) {
            throw new Exception("app '" + name + "' is not started (" + state + ")");
        }
        return instance;
    }

    /**
     * @return the app's commands, one a line: the name, then the parameter types.
     */
    String commands() throws Exception
    {
        if (instance == null) {
            throw new Exception("app '" + name + "' is not loaded");
        }
        final StringBuilder sb = new StringBuilder();
        for (Method method : commandMethods(instance.getClass())) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(method.getName());
            for (Class<?> type : method.getParameterTypes()) {
                sb.append(' ').append(type.getSimpleName());
            }
        }
        return sb.toString();
    }

    /**
     * Appends the app's lines of the server's status report.
     */
    void status(StringBuilder sb)
    {
        sb.append("app ").append(name).append(' ').append(state).append('\n');
        for (Map.Entry<String, List<String>> bus : buses.entrySet()) {
            sb.append("bus ").append(name).append(' ').append(bus.getKey()).append(" Opened\n");
            for (String channel : bus.getValue()) {
                sb.append("channel ").append(name).append(' ').append(bus.getKey()).append(' ').append(channel).append('\n');
            }
        }
        for (String client : clients) {
            sb.append("client ").append(name).append(' ').append(client).append('\n');
        }
        for (Integer flow : flows) {
            sb.append("flow ").append(name).append(' ').append(flow).append('\n');
        }
    }

    /**
     * Calls the command a line names on the app's object: the public method of that name whose
     * parameters the arguments convert to.
     *
     * @return the return value as text, empty for none.
     */
    String invoke(Object target, String line) throws Exception
    {
        final String[] words = UtlText.retokenizeWithQuotes(new StringTokenizer(line, " "), false);
        if (words.length == 0) {
            throw new Exception("no command given");
        }
        final String[] args = Arrays.copyOfRange(words, 1, words.length);
        Method chosen = null;
        Object[] values = null;
        String problem = "app '" + name + "' has no command '" + words[0] + "'";
        for (Method method : commandMethods(target.getClass())) {
            if (!method.getName().equals(words[0])) {
                continue;
            }
            if (method.getParameterCount() != args.length) {
                problem = "command '" + words[0] + "' takes " + method.getParameterCount() + " argument(s), not " + args.length;
                continue;
            }
            try {
                values = convert(args, method.getParameterTypes());
                chosen = method;
                break;
            }
            catch (IllegalArgumentException e) {
                problem = e.getMessage();
            }
        }
        if (chosen == null) {
            throw new Exception(problem);
        }
        commandsDispatched.incrementAndGet();
        try {
            chosen.setAccessible(true);
            final Object result = chosen.invoke(target, values);
            return result == null ? "" : String.valueOf(result);
        }
        catch (InvocationTargetException e) {
            commandsFailed.incrementAndGet();
            final Throwable cause = e.getCause();
            throw new Exception(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        }
    }

    private void checkNotBuiltIn(String what) throws Exception
    {
        if (config == null) {
            throw new Exception("app '" + name + "' is built in and cannot be " + what);
        }
    }

    private static List<Method> commandMethods(Class<?> type)
    {
        final List<Method> methods = new ArrayList<Method>();
        for (Method method : type.getMethods()) {
            if (method.getDeclaringClass() != Object.class && !Modifier.isStatic(method.getModifiers())) {
                methods.add(method);
            }
        }
        methods.sort(Comparator.comparing(Method::getName).thenComparing(Method::getParameterCount));
        return methods;
    }

    private static Object[] convert(String[] args, Class<?>[] types)
    {
        final Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = UtlText.toValue(args[i], types[i]);
        }
        return values;
    }
}

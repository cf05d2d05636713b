// Stand-in for the maker's runtime (interactive command framework): the prompt loop, its built-in commands and config properties.
package com.prilavia.tools.interactive;

import com.prilavia.ci.ManifestProductInfo;
import com.prilavia.tools.interactive.commands.AnnotatedCommand;
import com.prilavia.tools.interactive.commands.Command;
import com.prilavia.util.UtlEnv;
import com.prilavia.util.UtlStr;
import com.prilavia.util.UtlText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * An interactive command-line tool. It reads lines from standard input, runs the registered
 * command named by each line's first word, and has the built-in commands help, set and quit/exit.
 * Config properties (owner fields annotated {@link ConfigProperty}) keep the values given with
 * set in a properties file, by default {@code ~/.<title in lower case, dashes for spaces>.properties}.
 */
public class InteractiveTool
{
    public interface PropertyChangeHandler
    {
        void onPropertyChange(String property, Object value);
    }

    /**
     * A field of a command owner that the set command shows and changes.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface ConfigProperty
    {
        String name();

        /**
         * The value at start when none was stored.
         */
        String defaultValue();

        String description();
    }

    private static final class Property
    {
        final Object owner;
        final Field field;
        final ConfigProperty annotation;
        final List<PropertyChangeHandler> handlers = new ArrayList<PropertyChangeHandler>();

        Property(Object owner, Field field)
        {
            this.owner = owner;
            this.field = field;
            this.annotation = field.getAnnotation(ConfigProperty.class);
        }
    }

    private final String title;
    private final ManifestProductInfo productInfo;
    private final File propertiesFile;
    private final Map<String, Command> commands = new TreeMap<String, Command>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Property> properties = new TreeMap<String, Property>(String.CASE_INSENSITIVE_ORDER);
    private final Properties stored = new Properties();
    private final List<Runnable> preCommandLoopTasks = new ArrayList<Runnable>();
    private final List<Runnable> closeHooks = new ArrayList<Runnable>();
    private boolean quit;

    /**
     * @param propertiesFile where set keeps property values; null for the default file in the
     *            user's home.
     */
    public InteractiveTool(String title, File propertiesFile, ManifestProductInfo productInfo)
    {
        this.title = title;
        this.productInfo = productInfo;
        this.propertiesFile = propertiesFile != null ? propertiesFile : new File(System.getProperty("user.home"), "." + title.toLowerCase().trim().replaceAll("[^a-z0-9]+", "-") + ".properties");
    }

    /**
     * Registers the owner's inner classes annotated {@link AnnotatedCommand.Command} as commands
     * (created with the owner as their enclosing instance) and the owner's fields annotated
     * {@link ConfigProperty} as config properties.
     */
    public void registerAnnotatedCommands(Object owner) throws ReflectiveOperationException
    {
        for (Class<?> type : owner.getClass().getDeclaredClasses()) {
            if (type.isAnnotationPresent(AnnotatedCommand.Command.class) && AnnotatedCommand.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
                final boolean inner = !Modifier.isStatic(type.getModifiers());
                final Constructor<?> constructor = inner ? type.getDeclaredConstructor(owner.getClass()) : type.getDeclaredConstructor();
                constructor.setAccessible(true);
                registerCommand((Command)(inner ? constructor.newInstance(owner) : constructor.newInstance()));
            }
        }
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(ConfigProperty.class)) {
                field.setAccessible(true);
                final Property property = new Property(owner, field);
                properties.put(property.annotation.name(), property);
            }
        }
    }

    public void registerCommand(Command command)
    {
        if (command.keywords().length == 0) {
            throw new IllegalArgumentException("Command " + command.getClass().getName() + " has no keyword");
        }
        for (String keyword : command.keywords()) {
            if (commands.containsKey(keyword) || isBuiltIn(keyword)) {
                throw new IllegalArgumentException("Keyword '" + keyword + "' is already taken");
            }
            commands.put(keyword, command);
        }
    }

    /**
     * Adds a task run once at start, after the stored property values are read and before the
     * first prompt.
     */
    public void addPreCommandLoopTask(Runnable task)
    {
        preCommandLoopTasks.add(task);
    }

    /**
     * Adds a task run when the prompt loop ends.
     */
    public void addCloseHook(Runnable hook)
    {
        closeHooks.add(hook);
    }

    /**
     * Adds a handler called after set changes the property.
     */
    public void addConfigPropertyChangeHandler(String name, PropertyChangeHandler handler)
    {
        final Property property = properties.get(name);
        if (property == null) {
            throw new IllegalArgumentException("Unknown property '" + name + "'");
        }
        property.handlers.add(handler);
    }

    /**
     * Reads the stored property values into their fields, runs the pre-loop tasks, then reads and
     * runs lines from standard input until quit, exit or the end of input, and runs the close
     * hooks.
     */
    public void run() throws Exception
    {
        System.out.println(title + (productInfo != null ? " (" + productInfo + ")" : ""));
        loadProperties();
        for (Runnable task : preCommandLoopTasks) {
            task.run();
        }
        System.out.println("Type 'help' for the list of commands.");
        final String prompt = title.trim().split("\\s+")[0].toLowerCase() + "> ";
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            quit = false;
            while (!quit) {
                System.out.print(prompt);
                System.out.flush();
                final String line = in.readLine();
                if (line == null) {
                    System.out.println();
                    break;
                }
                executeCommand(line);
            }
        }
        finally {
            for (Runnable hook : closeHooks) {
                try {
                    hook.run();
                }
                catch (RuntimeException e) {
                    error("Error closing: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Runs one line as if it had been typed at the prompt.
     */
    public void executeCommand(String line)
    {
        final String[] words = UtlText.retokenizeWithQuotes(new StringTokenizer(line), false);
        if (words.length == 0) {
            return;
        }
        final String keyword = words[0];
        if (keyword.equalsIgnoreCase("quit") || keyword.equalsIgnoreCase("exit")) {
            quit = true;
        }
        else if (keyword.equalsIgnoreCase("help")) {
            help(words);
        }
        else if (keyword.equalsIgnoreCase("set")) {
            set(words);
        }
        else if (commands.containsKey(keyword)) {
            final Command command = commands.get(keyword);
            try {
                // Annotated commands count the keyword as argument position 0; other commands get
                // only the words after it.
                command.run(command instanceof AnnotatedCommand ? words : Arrays.copyOfRange(words, 1, words.length));
            }
            catch (RuntimeException e) {
                error("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()), null);
            }
        }
        else {
            error("Unknown command '" + keyword + "'. Type 'help' for the list of commands.", null);
        }
    }

    /**
     * Prints an error, followed by the cause when the message does not already tell it.
     */
    public void error(String message, Throwable cause)
    {
        System.err.println(message);
        if (cause != null && (cause.getMessage() == null || message == null || !message.contains(cause.getMessage()))) {
            System.err.println("  " + cause);
        }
    }

    /**
     * Replaces each ${NAME} with the environment variable, else the system property, of that name.
     */
    public static String substEnv(String text)
    {
        return UtlStr.subst(text, UtlEnv::getValue);
    }

    /**
     * Replaces each ${NAME} with the resolver's value for it.
     */
    public static String subst(String text, UtlStr.ISubstResolver resolver)
    {
        return UtlStr.subst(text, resolver);
    }

    /**
     * Converts text to a command or property field's type: File, or a type UtlText.toValue converts to.
     *
     * @throws IllegalArgumentException if the text is no value of the type.
     */
    public static Object toFieldValue(String text, Class<?> type)
    {
        return type == File.class ? new File(text) : UtlText.toValue(text, type);
    }

    private static boolean isBuiltIn(String keyword)
    {
        return keyword.equalsIgnoreCase("help") || keyword.equalsIgnoreCase("set") || keyword.equalsIgnoreCase("quit") || keyword.equalsIgnoreCase("exit");
    }

    private void help(String[] words)
    {
        if (words.length > 1) {
            final Command command = commands.get(words[1]);
            if (command != null) {
                command.help();
            }
            else if (isBuiltIn(words[1])) {
                System.out.println("help [command]: lists the commands, or shows how to use one\n"
                                   + "set [property [value]]: lists the config properties, or shows or changes one\n"
                                   + "quit | exit: leaves the tool");
            }
            else {
                error("Unknown command '" + words[1] + "'. Type 'help' for the list of commands.", null);
            }
            return;
        }
        System.out.println("Commands:");
        for (Map.Entry<String, Command> entry : commands.entrySet()) {
            final AnnotatedCommand.Command annotation = entry.getValue().getClass().getAnnotation(AnnotatedCommand.Command.class);
            System.out.println("  " + entry.getKey() + ": " + (annotation != null ? annotation.description() : "type 'help " + entry.getKey() + "' for its usage"));
        }
        System.out.println("  help [command]: lists the commands, or shows how to use one");
        System.out.println("  set [property [value]]: lists the config properties, or shows or changes one");
        System.out.println("  quit | exit: leaves the tool");
    }

    private void set(String[] words)
    {
        if (words.length == 1) {
            for (Property property : properties.values()) {
                System.out.println("  " + property.annotation.name() + " = " + value(property) + "\n      " + property.annotation.description());
            }
            if (properties.isEmpty()) {
                System.out.println("<no properties>");
            }
            return;
        }
        final Property property = properties.get(words[1]);
        if (property == null) {
            error("Unknown property '" + words[1] + "'. Type 'set' for the list of properties.", null);
            return;
        }
        final String name = property.annotation.name();
        if (words.length == 2) {
            System.out.println(name + " = " + value(property));
            return;
        }
        final String text = String.join(" ", Arrays.copyOfRange(words, 2, words.length));
        final Object old = value(property);
        final Object value;
        try {
            value = toFieldValue(text, property.field.getType());
            property.field.set(property.owner, value);
        }
        catch (IllegalArgumentException | IllegalAccessException e) {
            error("Invalid value '" + text + "' for '" + name + "': expected " + property.field.getType().getSimpleName(), null);
            return;
        }
        // A value a change handler rejects is neither kept in the field nor stored for the next start.
        try {
            for (PropertyChangeHandler handler : property.handlers) {
                handler.onPropertyChange(name, value);
            }
        }
        catch (RuntimeException e) {
            error("Error setting '" + name + "': " + e.getMessage(), null);
            try {
                property.field.set(property.owner, old);
            }
            catch (IllegalAccessException never) {
                throw new IllegalStateException(never);
            }
            return;
        }
        stored.setProperty(name, text);
        try (OutputStream out = new FileOutputStream(propertiesFile)) {
            stored.store(out, title);
        }
        catch (IOException e) {
            error("Error saving '" + propertiesFile + "': " + e.getMessage(), e);
        }
    }

    private static Object value(Property property)
    {
        try {
            return property.field.get(property.owner);
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets each property field from the properties file, else from its default value.
     */
    private void loadProperties()
    {
        if (propertiesFile.isFile()) {
            try (InputStream in = new FileInputStream(propertiesFile)) {
                stored.load(in);
            }
            catch (IOException e) {
                error("Error reading '" + propertiesFile + "': " + e.getMessage(), e);
            }
        }
        for (Property property : properties.values()) {
            final String text = stored.getProperty(property.annotation.name(), property.annotation.defaultValue());
            try {
                property.field.set(property.owner, toFieldValue(text, property.field.getType()));
            }
            catch (IllegalArgumentException | IllegalAccessException e) {
                error("Invalid value '" + text + "' for '" + property.annotation.name() + "' in '" + propertiesFile + "'", null);
            }
        }
    }
}

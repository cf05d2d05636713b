// Stand-in for the maker's runtime (interactive command framework): a command whose options and arguments are annotated fields.
package com.prilavia.tools.interactive.commands;

import com.prilavia.tools.interactive.InteractiveTool;
import com.prilavia.util.UtlText;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A command described by annotations: {@link Command} on the class, {@link Option},
 * {@link Argument} and {@link RemainingArgs} on its fields. {@link #run(String[])} binds the words
 * to the fields and then calls {@link #execute()}.
 * <p>
 * Argument positions count the words that are not options: {@code args[i]} is position i. An
 * interactive tool passes the whole typed line, so its keyword is position 0 and the first word
 * after it position 1; a program that calls {@code run(args)} itself passes its own arguments, so
 * the first of them is position 0.
 */
public abstract class AnnotatedCommand extends com.prilavia.tools.interactive.commands.Command
{
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Command
    {
        String[] keywords();

        String description();

        /**
         * Whether words starting with a dash are read as options.
         */
        boolean parseOptions() default true;
    }

    /**
     * A boolean flag: {@code -c} or {@code --longForm}, optionally followed by true or false.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Option
    {
        char shortForm();

        String longForm();

        String defaultValue();

        boolean required() default false;

        String description();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Argument
    {
        int position();

        String name();

        boolean required();

        /**
         * The value when the argument is not given; empty for none.
         */
        String defaultValue() default "";

        String description();
    }

    /**
     * The words after the last positional argument, joined with spaces into one String field.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface RemainingArgs
    {
        String name();

        /**
         * Whether words that were quoted (those holding spaces or quotes, or empty) are quoted
         * again when joined.
         */
        boolean requoteForSingleString();

        boolean required();

        String description();
    }

    public abstract void execute() throws Exception;

    @Override
    public String[] keywords()
    {
        final Command command = getClass().getAnnotation(Command.class);
        return command != null ? command.keywords() : new String[0];
    }

    /**
     * Binds the words to the annotated fields and executes the command. A word that cannot be
     * bound is reported with the command's usage; an exception from execute() is reported by its
     * message.
     */
    @Override
    public void run(String[] args)
    {
        try {
            bind(args);
        }
        catch (IllegalArgumentException e) {
            console().error(e.getMessage());
            help();
            return;
        }
        try {
            execute();
        }
        catch (Exception | Error e) { // robin.ControllerError is an Error
            console().error("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    /**
     * Prints the description and usage.
     */
    @Override
    public void help()
    {
        final Command command = getClass().getAnnotation(Command.class);
        final StringBuilder usage = new StringBuilder("Usage: ").append(keyword());
        final StringBuilder details = new StringBuilder();
        for (Field field : fields()) {
            final Option option = field.getAnnotation(Option.class);
            if (option != null) {
                final String form = "-" + option.shortForm() + "|--" + option.longForm();
                usage.append(' ').append(option.required() ? form : "[" + form + "]");
                details.append("\n  ").append(form).append(": ").append(option.description()).append(" (default ").append(option.defaultValue()).append(')');
            }
        }
        for (Field field : arguments()) {
            final Argument argument = field.getAnnotation(Argument.class);
            usage.append(' ').append(argument.required() ? "<" + argument.name() + ">" : "[" + argument.name() + "]");
            details.append("\n  ").append(argument.name()).append(": ").append(argument.description());
            if (argument.defaultValue().length() > 0) {
                details.append(" (default ").append(argument.defaultValue()).append(')');
            }
        }
        final Field remainingField = remaining();
        if (remainingField != null) {
            final RemainingArgs remainingArgs = remainingField.getAnnotation(RemainingArgs.class);
            usage.append(' ').append(remainingArgs.required() ? "<" + remainingArgs.name() + "...>" : "[" + remainingArgs.name() + "...]");
            details.append("\n  ").append(remainingArgs.name()).append(": ").append(remainingArgs.description());
        }
        console().info((command != null ? keyword() + ": " + command.description() + "\n" : "") + usage + details);
    }

    private String keyword()
    {
        final String[] keywords = keywords();
        return keywords.length > 0 ? keywords[0] : getClass().getSimpleName();
    }

    /**
     * Resets every annotated field to its default and then sets it from the words.
     */
    private void bind(String[] args)
    {
        final Command command = getClass().getAnnotation(Command.class);
        final boolean parseOptions = command == null || command.parseOptions();
        final List<Field> options = new ArrayList<Field>();
        for (Field field : fields()) {
            if (field.isAnnotationPresent(Option.class)) {
                options.add(field);
                set(field, field.getAnnotation(Option.class).defaultValue());
            }
        }
        final List<Field> given = new ArrayList<Field>();
        final List<String> words = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            final String word = args[i];
            if (!parseOptions || !word.startsWith("-") || word.length() < 2) {
                words.add(word);
                continue;
            }
            Field found = null;
            for (Field field : options) {
                final Option option = field.getAnnotation(Option.class);
                if (word.equals("-" + option.shortForm()) || word.equals("--" + option.longForm())) {
                    found = field;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("Unknown option '" + word + "'");
            }
            String value = "true";
            if (i + 1 < args.length && (args[i + 1].equalsIgnoreCase("true") || args[i + 1].equalsIgnoreCase("false"))) {
                value = args[++i];
            }
            set(found, value);
            given.add(found);
        }
        for (Field field : options) {
            final Option option = field.getAnnotation(Option.class);
            if (option.required() && !given.contains(field)) {
                throw new IllegalArgumentException("Missing required option '--" + option.longForm() + "'");
            }
        }

        int next = 0;
        for (Field field : arguments()) {
            final Argument argument = field.getAnnotation(Argument.class);
            next = Math.max(next, argument.position() + 1);
            if (argument.position() < words.size()) {
                set(field, words.get(argument.position()));
            }
            else if (argument.required()) {
                throw new IllegalArgumentException("Missing required argument '" + argument.name() + "'");
            }
            else {
                set(field, argument.defaultValue().length() > 0 ? argument.defaultValue() : null);
            }
        }

        final Field remainingField = remaining();
        if (remainingField != null) {
            final RemainingArgs remainingArgs = remainingField.getAnnotation(RemainingArgs.class);
            final StringBuilder rest = new StringBuilder();
            for (int i = next; i < words.size(); i++) {
                final String word = words.get(i);
                final boolean requote = remainingArgs.requoteForSingleString() && (word.isEmpty() || word.contains(" ") || word.contains("\""));
                if (rest.length() > 0) {
                    rest.append(' ');
                }
                rest.append(requote ? UtlText.quoteAndEscape(word) : word);
            }
            if (rest.length() == 0 && remainingArgs.required()) {
                throw new IllegalArgumentException("Missing required argument '" + remainingArgs.name() + "'");
            }
            set(remainingField, rest.length() > 0 ? rest.toString() : null);
        }
    }

    /**
     * Sets a field from its text; null gives the type's empty value (null, 0 or false).
     */
    private void set(Field field, String text)
    {
        final Class<?> type = field.getType();
        Object value = null;
        if (text != null) {
            try {
                value = InteractiveTool.toFieldValue(text, type);
            }
            catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid value '" + text + "' for '" + field.getName() + "': expected " + type.getSimpleName());
            }
        }
        else if (type == int.class) {
            value = 0;
        }
        else if (type == double.class) {
            value = 0.0;
        }
        else if (type == boolean.class) {
            value = false;
        }
        try {
            field.set(this, value);
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot set field '" + field.getName() + "'", e);
        }
    }

    /**
     * The annotated fields of this command's class and its superclasses up to this class, made
     * accessible.
     */
    private List<Field> fields()
    {
        final List<Field> fields = new ArrayList<Field>();
        for (Class<?> type = getClass(); type != AnnotatedCommand.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Option.class) || field.isAnnotationPresent(Argument.class) || field.isAnnotationPresent(RemainingArgs.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private List<Field> arguments()
    {
        final List<Field> arguments = new ArrayList<Field>();
        for (Field field : fields()) {
            if (field.isAnnotationPresent(Argument.class)) {
                arguments.add(field);
            }
        }
        arguments.sort(Comparator.comparingInt(field -> field.getAnnotation(Argument.class).position()));
        return arguments;
    }

    private Field remaining()
    {
        for (Field field : fields()) {
            if (field.isAnnotationPresent(RemainingArgs.class)) {
                return field;
            }
        }
        return null;
    }
}

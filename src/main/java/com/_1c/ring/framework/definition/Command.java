package com._1c.ring.framework.definition;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The base of a module's commands. A command has a public constructor without parameters; its parameters are
 * fields marked with {@link NamedParam}, {@link PositionalParam} or {@link ArrayParam}, and the launcher may inject
 * its {@code @Inject} fields.
 * @param <T> the type of the result
 */
public abstract class Command<T> {

    /**
     * Executes the command.
     * @param context what the command gets from the launcher
     * @return the result to print, or null
     * @throws CommandFailedException if the command fails
     */
    @Nullable
    public abstract T execute(@Nonnull CommandContext context) throws CommandFailedException;

    /**
     * Returns the description of the command shown in the help.
     * @return the text
     */
    public abstract String getDescription();

    /**
     * Returns the description of a parameter shown in the help.
     * @param name the name of a named parameter, or the help alias of a positional or array parameter
     * @return the text; empty by default
     */
    public String getParameterDescription(String name) {
        return "";
    }

    /**
     * Returns the fields of the named parameters.
     * @param clazz the command class
     * @return the fields by parameter names, in the order they are declared
     */
    @Nonnull
    public static Map<String, Field> getNamedParams(Class<? extends Command<?>> clazz) {
        // LinkedHashMap keeps the order in which getFields returns the fields. If two fields use
        // the same name, the one met later replaces the earlier. Subclass fields come first, so a
        // superclass field with that name wins.
        Map<String, Field> result = new LinkedHashMap<>();
        for (Field f : getFields(clazz)) {
            NamedParam param = f.getAnnotation(NamedParam.class);
            if (param != null) {
                result.put(param.name(), f);
            }
        }
        return result;
    }

    /**
     * Returns the fields of the positional parameters.
     * @param clazz the command class
     * @return the fields, ordered by their positions
     */
    @Nonnull
    public static List<Field> getPositionalParams(Class<? extends Command<?>> clazz) {
        List<Field> result = new ArrayList<>();
        for (Field f : getFields(clazz)) {
            if (f.isAnnotationPresent(PositionalParam.class)) {
                result.add(f);
            }
        }
        // Collections.sort is stable, so two fields with the same order keep their field order.
        // Positions are not checked for gaps or repeats.
        Collections.sort(result, new Comparator<Field>() {
            @Override
            public int compare(Field f1, Field f2) {
                return Integer.compare(f1.getAnnotation(PositionalParam.class).order(),
                                       f2.getAnnotation(PositionalParam.class).order());
            }
        });
        return result;
    }

    /**
     * Returns the field that takes all the parameters.
     * @param clazz the command class
     * @return the field marked with {@link ArrayParam}, or null
     */
    @Nullable
    public static Field getParamsArrayField(Class<? extends Command<?>> clazz) {
        // Only the first marked field counts, and subclass fields are checked before superclass
        // fields. Any further ArrayParam field is ignored.
        for (Field f : getFields(clazz)) {
            if (f.isAnnotationPresent(ArrayParam.class)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Tells whether a command needs the parameter --instance: the commands of an application module do.
     * @param clazz the command class
     * @param module the module of the command
     * @return true if the command needs a component instance
     */
    public static boolean needInstanceParam(Class<? extends Command<?>> clazz, Module module) {
        return module.isApplicationModule();
    }

    private static List<Field> getFields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        // Walks up from the command class and stops before Command, so fields declared in Command
        // itself are never parameters.
        for (Class<?> c = clazz; c != null && c != Command.class; c = c.getSuperclass()) {
            // getDeclaredFields gives the fields of one class in no order the platform promises.
            Collections.addAll(result, c.getDeclaredFields());
        }
        return result;
    }
}

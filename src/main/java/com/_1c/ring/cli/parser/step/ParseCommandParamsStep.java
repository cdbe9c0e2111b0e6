/*
 * Fills a newly created command instance from the remaining arguments, or passes it to command
 * help when the first remaining argument is "help". doWork picks exactly one binding scheme by
 * priority: named parameters if the class declares any, else positional ones, else a single array
 * field that takes the whole remainder. Every scheme ends in convertAndSet, which converts text
 * through an explicit @Converter class or the DefaultConverters lookup and writes the field
 * reflectively inside a privileged block. Bad input becomes BadCommandException, while failures to
 * instantiate or write become SystemException. Every successful path continues with
 * VerifyInstanceIdStep.
 */
package com._1c.ring.cli.parser.step;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.ring.framework.definition.ArrayParam;
import com._1c.ring.framework.definition.Command;
import com._1c.ring.framework.definition.Converter;
import com._1c.ring.framework.definition.ConverterException;
import com._1c.ring.framework.definition.DefaultConverters;
import com._1c.ring.framework.definition.ICommandsContainer;
import com._1c.ring.framework.definition.IParameterConverter;
import com._1c.ring.framework.definition.NamedParam;
import com._1c.ring.framework.definition.PositionalParam;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Шаг для разбора параметров команды и установки их значений в экземпляр команды.
 * <p>
 * Возможно два варианта: либо вызов справки для команды (например, "ring packer help"), и дальше будет выполнен шаг
 * {@link PrintCommandHelpStep}, либо вызов команды (например, "ring dt2cf sample.dt") и дальше будет выполнен шаг
 * {@link VerifyInstanceIdStep}.
 * </p>
 */
public class ParseCommandParamsStep extends Step {

    private DefaultConverters converters = new DefaultConverters();
    private Class<? extends Command<?>> clazz;
    /**
     * Assigned at the start of doWork, before any binding; getCommand and the help step read it.
     */
    private Command<?> command;
    private String commandName;
    private ICommandsContainer container;

    /**
     * Конструктор.
     *
     * @param clazz       - класс команды
     * @param commandName - имя команды
     * @param container   - контейнер команд, в котором находится команда (модуль или подсистема)
     */
    public ParseCommandParamsStep(Class<? extends Command<?>> clazz,
                                  @Nonnull String commandName,
                                  @Nonnull ICommandsContainer container) {
        Preconditions.checkArgument(clazz != null);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(commandName), "commandName must not be null or empty");
        this.clazz = clazz;
        this.commandName = commandName;
        this.container = container;
    }

    /**
     * The unchecked cast returns whatever T the caller asks for, so a wrong T fails only where the
     * caller uses it; before doWork runs this returns null.
     */
    @VisibleForTesting
    protected <T extends Command<?>> T getCommand() {
        //noinspection unchecked
        return (T)command;
    }

    @Nonnull
    @Override
    protected IStep doWork(@Nonnull ExecutionContext ctx) throws ExecutionException {
        // The command is instantiated even for a help request, so PrintCommandHelpStep receives a
        // real instance.
        this.command = createCommand();
        String[] rest = ctx.rest();
        // Only the first remaining argument counts as a help request, compared ignoring case;
        // "help" in any later position is parsed as an ordinary parameter.
        if (rest.length > 0 && "help".equalsIgnoreCase(rest[0])) {
            return new PrintCommandHelpStep(getCommand(), commandName, container);
        }
        // сперва проверяем, есть ли именованные параметры
        Map<String, Field> namedParams = Command.getNamedParams(clazz);
        // Named parameters take priority: when the class declares any, its positional and array
        // fields are never filled.
        if (!namedParams.isEmpty()) {
            setNamedParams(command, namedParams, rest);
            return nextStep(command);
        }
        // если именованных параметров нет, проверяем, есть ли позиционные
        List<Field> positionalParams = Command.getPositionalParams(clazz);
        if (!positionalParams.isEmpty()) {
            setPositionalParams(command, positionalParams, rest);
            return nextStep(command);
        }
        // если нет и позиционных параметров, то возможно, что вся командная строка ушла в параметры команды
        Field arrayField = Command.getParamsArrayField(clazz);
        if (arrayField != null) {
            setArrayParams(command, arrayField, rest);
            return nextStep(command);
        }
        // With no parameter fields at all, any leftover arguments are ignored.
        return nextStep(command);
    }

    private IStep nextStep(Command<?> command) {
        return new VerifyInstanceIdStep(command);
    }

    private Command<?> createCommand() {
        try {
            // newInstance needs an accessible no-argument constructor; checked exceptions from run
            // arrive wrapped in PrivilegedActionException.
            return AccessController.doPrivileged(new PrivilegedExceptionAction<Command<?>>() {
                @Override
                public Command<?> run() throws Exception {
                    return clazz.newInstance();
                }
            });
        } catch (PrivilegedActionException ex) {
            // Keeps the instantiation failure as the cause; runtime exceptions thrown inside run
            // are not wrapped by doPrivileged and reach the second catch, which drops the cause.
            throw new SystemException(IMessagesList.Messages.cantCreateCommand(clazz), ex.getCause());
        } catch (Exception ex) {
            throw new SystemException(IMessagesList.Messages.cantCreateCommand(clazz));
        }
    }

    /**
     * Validation runs before any field is written, so duplicate or unknown switches fail without
     * touching the command.
     */
    private void setNamedParams(Command<?> command, Map<String, Field> namedParams, String[] rest) {
        validateNamedParams(namedParams, rest);
        for (Map.Entry<String, Field> e : namedParams.entrySet()) {
            String paramName = e.getKey();
            String hparamName = hyp2(paramName);
            // findNamedParam yields null when the switch is absent, the switch text itself when no
            // value follows it, or otherwise the next argument.
            String value = findNamedParam(rest, paramName);
            Field f = e.getValue();
            NamedParam np = f.getAnnotation(NamedParam.class);
            // An empty argument after the switch is treated the same as an absent switch; only
            // required parameters turn that into an error.
            if (Strings.isNullOrEmpty(value)) {
                if (np.required()) {
                    String msg = IMessagesList.Messages.requiredParamIsNotSet(hyp2(np.name()));
                    throw new BadCommandException(msg);
                }
                // если параметр не был указан и не является обязательным, просто проигнорировали его
            } else {
                // Поиск здесь найдет параметр даже в случае, если он написан без значения. Для параметров типа boolean
                // это нормально, но для параметров типа строка будет считаться, что со значением параметр найден.
                // Поэтому если найденное значение на самом деле совпадает с искомым параметром и параметр не boolean,
                // считаем, что параметр является пустым.
                if (value.equals(hparamName)) {
                    Class<?> ftype = f.getType();
                    // Example: for a boolean field, a bare switch with nothing after it becomes
                    // "true"; a String field in the same position fails with requiredParamIsNotSet
                    // or paramWithoutValue, depending on required.
                    if (ftype.equals(Boolean.class) || ftype.equals(boolean.class)) {
                        value = "true"; //NOSONAR
                    } else {
                        String msg = np.required()
                            ? IMessagesList.Messages.requiredParamIsNotSet(hparamName)
                            : IMessagesList.Messages.paramWithoutValue(hparamName);
                        throw new BadCommandException(msg);
                    }
                }
                // Array and map fields take every argument after the switch up to the next one for
                // which has2Hyp holds, instead of the single value found above.
                Object objectValue = (!isArray(f) && !isMap(f))
                    ? value
                    : findNamedParamValues(rest, paramName);
                convertAndSet(command, f, np.name(), objectValue);
            }
        }
    }

    /**
     * Returns the first match only; repeated switches were already rejected by
     * validateDuplicateParams.
     */
    private String findNamedParam(String[] params, String name) {
        String p = hyp2(name);
        for (int i = 0; i < params.length; i++) {
            String s = params[i];
            if (p.equals(s)) {
                int next = i + 1;
                if (next < params.length) {
                    String nextv = params[next];
                    // A following argument for which has2Hyp holds is another switch, so the
                    // current one is reported as valueless by returning its own text.
                    return has2Hyp(nextv) ? p : nextv;
                } else {
                    // после именованного параметра ничего нет
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Collection starts after the first argument equal to hyp2(name) and stops at the next has2Hyp
     * argument; the result is empty when the switch is absent or directly followed by another
     * switch.
     */
    private String[] findNamedParamValues(String[] params, String name) {
        String hname = hyp2(name);
        List<String> result = new ArrayList<>();
        boolean found = false;
        for (String value : params) {
            if (has2Hyp(value)) {
                if (found) {
                    break;
                }
                if (hname.equals(value)) {
                    found = true;
                }
            } else {
                if (found) {
                    result.add(value);
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    private void validateNamedParams(Map<String, Field> namedParams, String[] rest) {
        validateDuplicateParams(rest);
        validateUnknownParams(namedParams, rest);
    }

    /**
     * Switches are compared in their trim2Hyp form, so two arguments that trim to the same name
     * are duplicates; non-switch arguments are ignored.
     */
    private void validateDuplicateParams(String[] rest) {
        Set<String> found = new HashSet<>();
        for (String arg : rest) {
            if (has2Hyp(arg) && !found.add(trim2Hyp(arg))) {
                throw new BadCommandException(IMessagesList.Messages.duplicateParameter(arg));
            }
        }
    }

    /**
     * Every argument for which has2Hyp holds must trim to a key of namedParams; values between
     * switches are not checked here.
     */
    private void validateUnknownParams(Map<String, Field> namedParams, String[] rest) {
        for (String arg : rest) {
            if (has2Hyp(arg) && !namedParams.containsKey(trim2Hyp(arg))) {
                throw new BadCommandException(IMessagesList.Messages.unknownParameter(arg));
            }
        }
    }

    /**
     * Each field reads rest at its own annotated order index, so arguments past the highest index
     * are ignored. Example: with orders 0 and 1 and rest ["a.dt"], the first field is set and then
     * the second throws notEnoughParams.
     */
    private void setPositionalParams(Command<?> command, List<Field> positionalParams, String[] rest) {
        for (Field f : positionalParams) {
            PositionalParam pp = f.getAnnotation(PositionalParam.class);
            int i = pp.order();
            if (i >= 0 && i < rest.length) {
                String stringValue = rest[i];
                convertAndSet(command, f, pp.helpAlias(), stringValue);
            } else {
                throw new BadCommandException(IMessagesList.Messages.notEnoughParams());
            }
        }
    }

    /**
     * The whole remainder, including anything that looks like a switch, goes into the one array
     * field.
     */
    private void setArrayParams(Command<?> command, Field arrayField, String[] rest) {
        ArrayParam pa = arrayField.getAnnotation(ArrayParam.class);
        // An empty remainder leaves the field at its initial value unless the annotation marks it
        // required.
        if (rest.length == 0) {
            if (pa.required()) {
                throw new BadCommandException(IMessagesList.Messages.notEnoughParams());
            }
        } else {
            convertAndSet(command, arrayField, pa.helpAlias(), rest);
        }
    }

    /**
     * Dispatches on the field's declared type: array and map fields expect a String[] value, all
     * others a String.
     */
    private void convertAndSet(Command<?> target, Field field, String paramName, Object value) {
        try {
            Object values;
            if (isArray(field)) {
                values = convertArrayValue(field, (String[])value);
            } else if (isMap(field)) {
                values = convertMapValue(paramName, (String[])value);
            } else {
                values = convertSimpleValue(field, (String)value);
            }
            setFieldValue(target, field, values);
        } catch (ConverterException ex) {
            // Converter failures are prefixed with the hyp2 form of paramName, which for
            // positional and array fields is the helpAlias.
            String msg = hyp2(paramName) + ": " + ex.getMessage();
            throw new BadCommandException(msg, ex);
        }
    }

    private Object convertArrayValue(Field f, String[] values) {
        Class<?> type = f.getType().getComponentType();
        // Array.newInstance also handles primitive component types, and Array.set unboxes each
        // converted wrapper value into them.
        Object objectValues = Array.newInstance(type, values.length);
        for (int i = 0; i < values.length; i++) {
            // Elements use the same lookup as scalar fields; convertSimpleValue switches to the
            // component type when the field is an array.
            Object v = convertSimpleValue(f, values[i]);
            Array.set(objectValues, i, v);
        }
        return objectValues;
    }

    private Object convertMapValue(String paramName, String[] values) {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(values.length);
        for (String value : values) {
            // Limit 2 splits at the first '=' only, so "k=a=b" maps k to "a=b" and "k=" maps k to
            // ""; text without '=' is rejected, and a repeated key overwrites the earlier value.
            String[] parts = value.split("=", 2);
            if (parts.length != 2) {
                throw new BadCommandException(
                    IMessagesList.Messages.cantConvertParameterValue(hyp2(paramName), value));
            }
            map.put(parts[0], parts[1]);
        }
        return map;
    }

    private Object convertSimpleValue(Field f, String value) {
        // An explicit @Converter wins over the type lookup, and a new converter instance is
        // created for every value converted.
        Converter ca = f.getAnnotation(Converter.class);
        IParameterConverter<?> converter;
        if (ca != null) {
            converter = createConverter(ca.value());
        } else {
            Class<?> type = isArray(f) ? f.getType().getComponentType() : f.getType();
            // Example: a field of type int[] is converted with the converter registered for int,
            // not int[].
            converter = converters.findFor(type);
            if (converter == null) {
                // A field type with no converter is a definition problem, so it is reported as
                // SystemException rather than as bad user input.
                throw new SystemException(IMessagesList.Messages.converterNotFound(f));
            }
        }
        return converter.convert(value);
    }

    private IParameterConverter<?> createConverter(final Class<? extends IParameterConverter<?>> converterClass) {
        try {
            // Same instantiation scheme as createCommand: the converter class needs an accessible
            // no-argument constructor.
            return AccessController.doPrivileged(new PrivilegedExceptionAction<IParameterConverter<?>>() {
                @Override
                public IParameterConverter<?> run() throws Exception {
                    return converterClass.newInstance();
                }
            });
        } catch (PrivilegedActionException ex) {
            throw new SystemException(IMessagesList.Messages.cantCreateConverter(converterClass), ex.getCause());
        } catch (Exception ex) {
            throw new SystemException(IMessagesList.Messages.cantCreateConverter(converterClass));
        }
    }

    private void setFieldValue(final Object target, final Field f, final Object value) {
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                // setAccessible allows writing non-public annotated fields; it runs inside
                // doPrivileged together with the write.
                f.setAccessible(true);
                try {
                    f.set(target, value);
                } catch (IllegalAccessException ex) {
                    throw new SystemException(IMessagesList.Messages.cantSetFieldValue(f));
                }
                return null;
            }
        });
    }

    private boolean isArray(Field f) {
        return f.getType().isArray();
    }

    private boolean isMap(Field f) {
        // Any field whose declared type is Map or a subtype is bound from key=value pairs.
        return Map.class.isAssignableFrom(f.getType());
    }

    @Localizable
    interface IMessagesList {
        /**
         * Proxy built by LocalizableFactory; each method returns the localized text with its
         * arguments placed into the numbered placeholders.
         */
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Cannot find value converter for field {0}.")
        String converterNotFound(Field f);

        @DefaultString("Cannot create converter: {0}.")
        String cantCreateConverter(Class<?> converterClass);

        @DefaultString("Cannot set value for field {0}.")
        String cantSetFieldValue(Field field);

        @DefaultString("Cannot create command: {0}.")
        String cantCreateCommand(Class<?> commandClass);

        @DefaultString("Required parameter {0} is not set.")
        String requiredParamIsNotSet(String paramName);

        @DefaultString("Not enough parameters.")
        String notEnoughParams();

        @DefaultString("Parameter {0} does not have value.")
        String paramWithoutValue(String paramName);

        @DefaultString("Duplicate parameter: {0}.")
        String duplicateParameter(String paramName);

        @DefaultString("Parameter {0} is not supported.")
        String unknownParameter(String paramName);

        @DefaultString("Cannot convert value \"{1}\" for parameter {0}. "
            + "The value must have the following format: \"key=value\".")
        String cantConvertParameterValue(String paramName, String value);

    }
}

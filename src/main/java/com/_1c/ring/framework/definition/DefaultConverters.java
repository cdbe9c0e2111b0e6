/*
 * Maps each supported field type to a converter. A converter turns the text the user typed into
 * the field's value or throws ConverterException with a localized message. A primitive type and
 * its boxed form share one converter object. findFor uses exact class equality, so any other type,
 * subclass or supertype gets null.
 */
package com._1c.ring.framework.definition;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The converters of the parameter types that a command may use without {@link Converter}: String, boolean, int,
 * long (and their boxed forms) and {@link File}.
 */
public class DefaultConverters {

    private final Map<Class<?>, IParameterConverter<?>> converters = new HashMap<>();

    /**
     * Constructor.
     */
    public DefaultConverters() {
        IParameterConverter<Boolean> booleanConverter = new IParameterConverter<Boolean>() {
            @Override
            public Boolean convert(String value) {
                // Only "true" or "false" in any letter case is accepted. On its own,
                // Boolean.valueOf would turn "yes", "1" or null into false; here they throw
                // instead.
                if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                    throw new ConverterException(IMessagesList.Messages.notBoolean(value));
                }
                return Boolean.valueOf(value);
            }
        };
        IParameterConverter<Integer> intConverter = new IParameterConverter<Integer>() {
            @Override
            public Integer convert(String value) {
                try {
                    // Integer.valueOf takes an optional sign and decimal digits only. Text such as
                    // "12abc", "" or "3000000000", which exceeds the int range, and null all throw
                    // NumberFormatException, which becomes the user message.
                    return Integer.valueOf(value);
                } catch (NumberFormatException ex) {
                    throw new ConverterException(IMessagesList.Messages.notInteger(value));
                }
            }
        };
        IParameterConverter<Long> longConverter = new IParameterConverter<Long>() {
            @Override
            public Long convert(String value) {
                try {
                    // The long range is wider, so "3000000000" converts here. Failures reuse the
                    // integer message.
                    return Long.valueOf(value);
                } catch (NumberFormatException ex) {
                    throw new ConverterException(IMessagesList.Messages.notInteger(value));
                }
            }
        };
        converters.put(String.class, new IParameterConverter<String>() {
            @Override
            public String convert(String value) {
                // The text is passed through unchanged, including an empty string.
                return value;
            }
        });
        converters.put(File.class, new IParameterConverter<File>() {
            @Override
            public File convert(String value) {
                // The path is neither resolved nor checked for existence, so a relative path stays
                // relative.
                return new File(value);
            }
        });
        // Primitive and wrapper classes are distinct keys, so each converter is registered under
        // both.
        converters.put(boolean.class, booleanConverter);
        converters.put(Boolean.class, booleanConverter);
        converters.put(int.class, intConverter);
        converters.put(Integer.class, intConverter);
        converters.put(long.class, longConverter);
        converters.put(Long.class, longConverter);
    }

    /**
     * Finds the converter of a type.
     * @param type the type of a command's field
     * @return the converter, or null if the type has none
     */
    @Nullable
    public IParameterConverter<?> findFor(Class<?> type) {
        return converters.get(type);
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("\"{0}\" is not a boolean value: true or false is expected.")
        String notBoolean(String value);

        @DefaultString("\"{0}\" is not an integer value.")
        String notInteger(String value);
    }
}

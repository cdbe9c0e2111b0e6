package com._1c.ring.framework.definition;

/**
 * Converts the text of a parameter's value into the type of the command's field.
 * @param <T> the type of the field
 */
public interface IParameterConverter<T> {

    /**
     * Converts the value.
     * @param value the text typed by the user
     * @return the converted value
     * @throws ConverterException if the text is not a valid value
     */
    T convert(String value) throws ConverterException;
}

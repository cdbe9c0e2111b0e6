package com._1c.ring.framework.definition;

/**
 * The text typed by the user is not a valid value of the parameter.
 */
public class ConverterException extends RuntimeException {

    /**
     * Constructor.
     * @param message a message telling the user what is wrong with the value
     */
    public ConverterException(String message) {
        super(message);
    }
}

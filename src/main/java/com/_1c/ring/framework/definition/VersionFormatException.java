package com._1c.ring.framework.definition;

/**
 * The text is not a version: dot-separated numbers such as 1.0.0.
 */
public class VersionFormatException extends RuntimeException {

    /**
     * Constructor.
     * @param message a message describing the error
     */
    public VersionFormatException(String message) {
        super(message);
    }
}

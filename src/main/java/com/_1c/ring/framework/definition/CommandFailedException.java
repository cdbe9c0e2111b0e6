package com._1c.ring.framework.definition;

/**
 * A command failed: the launcher prints the message with its causes and exits with the code.
 */
public class CommandFailedException extends Exception {

    private final int code;

    /**
     * Constructor.
     * @param message a message describing the failure; must not be empty
     * @param code the exit code; must be different from 0
     */
    public CommandFailedException(String message, int code) {
        super(message);
        this.code = code;
    }

    /**
     * Constructor.
     * @param message a message describing the failure; must not be empty
     * @param code the exit code; must be different from 0
     * @param cause the original problem
     */
    public CommandFailedException(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * Returns the exit code.
     * @return the code
     */
    public int getCode() {
        return code;
    }
}

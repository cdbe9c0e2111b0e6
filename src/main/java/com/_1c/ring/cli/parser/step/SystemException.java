package com._1c.ring.cli.parser.step;

/**
 * An unexpected fault that prevented execution of the command: it is not caused by the user's input.
 */
public class SystemException extends ExecutionException {

    /**
     * Constructor.
     * @param message a message describing the error that occurred; must not be empty
     */
    public SystemException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message a message describing the error that occurred; must not be empty
     * @param cause the original problem being wrapped by this exception
     */
    public SystemException(String message, Throwable cause) {
        super(message, cause);
    }
}

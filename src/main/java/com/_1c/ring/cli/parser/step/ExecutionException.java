package com._1c.ring.cli.parser.step;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Base class for all exceptions that may happen during command execution.
 */
public abstract class ExecutionException extends RuntimeException {
    /**
     * Constructor.
     * @param message a message describing the error that occurred; must not be empty
     */
    public ExecutionException(String message) {
        super(message);
        // A null or empty message is rejected after the super call with IllegalArgumentException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(message));
    }

    /**
     * Constructor.
     * @param message a message describing the error that occurred; must not be empty
     * @param cause the original problem being wrapped by this exception
     */
    public ExecutionException(String message, Throwable cause) {
        super(message, cause);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(message));
        // This form also requires a cause, so a wrapping exception always carries the original
        // problem.
        Preconditions.checkArgument(cause != null);
    }
}

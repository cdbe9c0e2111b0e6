package com._1c.ring.cli.parser.step;

import com.google.common.base.Preconditions;

/**
 * A problem triggered by the user's input that prevented successful execution of the command.
 * Result code returned from the method {@link #getCode()} identifies the type of the error.&nbsp;The error is reported
 * to the user but technical details are not logged (unless the log level was set to debug).
 * <p>
 * Every error that is triggered by the user's command should be inherited from this type of exception.
 */
public class CommandException extends ExecutionException {

    /**
     * Never 0. LastStep treats exit code 0 as success and skips termination, so a zero code would
     * make a failed command look successful.
     */
    private final int code;

    /**
     * Constructor.
     * @param code an error code identifying the type of the fault; must be different from 0
     * @param message a message that provides details about the nature of the problem for the user
     */
    public CommandException(int code, String message) {
        super(message);
        // The check has to follow the super call, but a zero code still fails construction with
        // IllegalArgumentException.
        Preconditions.checkArgument(code != 0, "code must not be 0");
        this.code = code;
    }

    /**
     * Constructor.
     * @param code an error code identifying the type of the fault; must be different from 0
     * @param message a message that provides details about the nature of the problem for the user
     * @param cause the original problem being wrapped by this exception
     */
    public CommandException(int code, String message, Throwable cause) {
        super(message, cause);
        Preconditions.checkArgument(code != 0, "code must not be 0");
        this.code = code;
    }

    /**
     * Returns an error code identifying the type of the fault.
     * @return the code describing the error
     */
    public int getCode() {
        return code;
    }
}

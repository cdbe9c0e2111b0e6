package com._1c.ring.cli.parser.step;

/**
 * The command typed by the user has wrong syntax. Its code is {@link ITerminator#BAD_COMMAND_CODE}.
 */
public class BadCommandException extends CommandException {

    /**
     * Constructor.
     * @param message a message that tells the user what is wrong with the command
     */
    public BadCommandException(String message) {
        super(ITerminator.BAD_COMMAND_CODE, message);
    }

    /**
     * Constructor.
     * @param message a message that tells the user what is wrong with the command
     * @param cause the original problem being wrapped by this exception
     */
    public BadCommandException(String message, Throwable cause) {
        super(ITerminator.BAD_COMMAND_CODE, message, cause);
    }
}

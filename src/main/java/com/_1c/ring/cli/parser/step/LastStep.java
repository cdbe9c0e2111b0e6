/*
 * Ends a run by turning the optional problem into an exit code and a message. Its own members are
 * injected first, from the context's injector. A BadCommandException logs a syntax error that
 * names the launcher and gets BAD_COMMAND_CODE. A CommandException prints its message and cause
 * chain to the output and exits with its own code. Any other problem logs an unexpected-error
 * message with SYSTEM_ERROR_CODE. The module instance is then closed, and the terminator is called
 * only when the resulting code is non-zero.
 */
package com._1c.ring.cli.parser.step;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.IFrameworkLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * The last step that prepares the exit code and terminates program execution.
 */
public class LastStep implements IStep {

    @Localizable
    interface IMessagesList {

        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        /**
         * Functional exception message 'Invalid command syntax'.
         *
         * @param details Details
         * @param launcherName command launcher name.
         *
         * @return Message content.
         */
        @DefaultString("Invalid command syntax, type \"{1} help\". Details: {0}")
        String badCommand(String details, String launcherName);

        /**
         * System error message 'Unexpected error'.
         * @param details Details
         * @return Message content
         */
        @DefaultString("Unexpected error: {0}")
        String systemException(String details);

        /**
         * Prefix placed before each suppressed exception and each cause line in
         * getCommandFailedMessage.
         */
        @DefaultString("Reason:")
        String causedBy();

    }

    @Inject
    private IFrameworkLogger logger;

    @Inject
    private IOutput output;

    @Inject
    private ITerminator terminator;

    /**
     * Absent means the command succeeded, so only closing the module instance can still produce a
     * non-zero exit code.
     */
    private final Optional<Throwable> problem;

    /**
     * Creates a step that signalizes successful parsing of the command.
     */
    public LastStep() {
        this.problem = Optional.absent();
    }

    /**
     * Creates a step that signalizes a fault in parsing of the command.
     * This step will print out the error and exit the application.
     * @param problem a problem that happened while parsing the command
     */
    public LastStep(Throwable problem) {
        this.problem = Optional.of(problem);
    }

    @Override
    public void execute(@Nonnull ExecutionContext ctx) {

        int exitCode = 0;
        try {
            // Fields are injected here rather than in the constructor. A failure sets
            // SYSTEM_ERROR_CODE, which a present problem below then replaces.
            ctx.getInjector().injectMembers(this);
         } catch (Throwable th) {
            exitCode = ITerminator.SYSTEM_ERROR_CODE;
            logger.error(IMessagesList.Messages.systemException(getMessage(th)));
            logger.stack(th);
        }

        if (problem.isPresent()) {
            Throwable th = problem.get();

            logger.stack(th);
            // This is tested before CommandException, so a problem that is an instance of both
            // gets the bad-command code.
            if (th instanceof BadCommandException) {
                exitCode = ITerminator.BAD_COMMAND_CODE;
                logger.error(IMessagesList.Messages.badCommand(getMessage(th), ctx.getLauncherName()));
            } else if (th instanceof CommandException) {
                final CommandException ce = (CommandException) th;
                exitCode = ce.getCode();
                // Unlike the other two branches, this message goes to the output rather than to
                // the logger.
                output.println(getCommandFailedMessage(ce));
            } else {
                // unexpected error
                exitCode = ITerminator.SYSTEM_ERROR_CODE;
                logger.error(IMessagesList.Messages.systemException(getMessage(th)));
            }
        }

        final int closeResult = closeModuleInstance(ctx);
        // A close failure only supplies the code when nothing else failed. For example, with a
        // command code of 5 and an IOException on close, the exit code stays 5.
        if (closeResult != 0 && exitCode == 0) {
            exitCode = closeResult;
        }

        // With a zero code the terminator is never called, and execute simply returns.
        if (exitCode != 0) {
            terminator.terminate(exitCode);
        }
    }

    /**
     * Builds the text from the exception's own message, then every suppressed exception indented
     * two spaces, then the causal chain with one more space per level. For example, a
     * CommandException "Failed" wrapping a CommandFailedException that wraps an IOException "disk"
     * yields "Failed", a line break, then "Reason: disk".
     */
    @VisibleForTesting
    String getCommandFailedMessage(CommandException ex) {
        final StringBuilder sb = new StringBuilder(getMessage(ex));

        // suppressed exceptions of ex and of a wrapped CommandFailedException are printed together
        final List<Throwable> suppressed = new ArrayList<>(4);
        Collections.addAll(suppressed, ex.getSuppressed());

        Throwable cause = ex.getCause();
        if (cause instanceof CommandFailedException) {
            Collections.addAll(suppressed, cause.getSuppressed());
            // InvokeCommandStep copies the wrapper's message into the CommandException, so the
            // chain starts after the wrapper to avoid printing that message twice.
            cause = cause.getCause();
        }

        for (Throwable th: suppressed) {
            sb.append(System.lineSeparator());
            sb.append("  ").append(IMessagesList.Messages.causedBy()).append(" ").append(getMessage(th));
        }

        if (cause != null) {
            int level = 0;
            // The causal chain begins with cause itself, so the first link is printed at level 0
            // with no indent.
            final List<Throwable> chain = Throwables.getCausalChain(cause);
            for (Throwable th: chain) {
                sb.append(System.lineSeparator());
                sb.append(Strings.repeat(" ", level)).append(IMessagesList.Messages.causedBy()).append(" ").append(getMessage(th));

                for (Throwable sth: th.getSuppressed()) {
                    sb.append(System.lineSeparator());
                    sb.append(Strings.repeat(" ", level + 2)).append(IMessagesList.Messages.causedBy()).append(" ")
                                                             .append(getMessage(sth));
                }

                level ++;
            }
        }

        return sb.toString();
    }

    private String getMessage(Throwable th) {
        String message = th.getMessage();
        // A null or empty message falls back to toString, which at least names the exception
        // class.
        return Strings.isNullOrEmpty(message) ? th.toString() : message;
    }

    private int closeModuleInstance(ExecutionContext ctx) {
        try {
            // Without a module instance there is nothing to close, and the result is 0.
            if (ctx.getModuleInstance() != null) {
                ctx.getModuleInstance().close();
            }
        } catch (IOException ie) {
            // A close failure is only logged as a warning; its effect on the run is the
            // IO_ERROR_CODE it returns.
            logger.warn(IMessagesList.Messages.systemException(ie.getLocalizedMessage()));
            logger.stack(ie);
            return ITerminator.IO_ERROR_CODE;
        }

        return 0;
    }
}

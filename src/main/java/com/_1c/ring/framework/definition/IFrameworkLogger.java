package com._1c.ring.framework.definition;

/**
 * Reports errors and warnings to the user.
 */
public interface IFrameworkLogger {

    /**
     * Log levels, from the most detailed.
     */
    enum Level {
        TRACE, DEBUG, INFO, WARN, ERROR
    }

    /**
     * Reports an error.
     * @param message the message
     */
    void error(String message);

    /**
     * Reports a warning, unless the level is {@link Level#ERROR}.
     * @param message the message
     */
    void warn(String message);

    /**
     * Prints the stack trace of a problem if stack traces are enabled or the level is {@link Level#DEBUG} or
     * {@link Level#TRACE}.
     * @param th the problem
     */
    void stack(Throwable th);

    /**
     * Enables stack traces.
     */
    void enableStackTraces();

    /**
     * Sets the log level.
     * @param level the level
     */
    void setLevel(Level level);
}

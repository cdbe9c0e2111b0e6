/*
 * Prints messages at or above the current level to standard error. Levels are compared by their
 * declaration order. Stack traces print either after enableStackTraces or when the level is DEBUG
 * or TRACE.
 */
package com._1c.ring.cli;

import com._1c.ring.framework.definition.IFrameworkLogger;

/**
 * Reports to standard error; the level is {@link Level#INFO} unless -l sets another.
 */
public class ConsoleLogger implements IFrameworkLogger {

    private Level level = Level.INFO;
    private boolean stackTraces;

    @Override
    public void error(String message) {
        print(Level.ERROR, message);
    }

    @Override
    public void warn(String message) {
        print(Level.WARN, message);
    }

    @Override
    public void stack(Throwable th) {
        // Both TRACE and DEBUG compare at or below DEBUG.
        if (stackTraces || level.compareTo(Level.DEBUG) <= 0) {
            th.printStackTrace(System.err);
        }
    }

    @Override
    public void enableStackTraces() {
        stackTraces = true;
    }

    @Override
    public void setLevel(Level level) {
        this.level = level;
    }

    private void print(Level messageLevel, String message) {
        // With the level set to ERROR, warn compares below it and is dropped. With WARN, both warn
        // and error print.
        if (messageLevel.compareTo(level) >= 0) {
            System.err.println(message);
        }
    }
}

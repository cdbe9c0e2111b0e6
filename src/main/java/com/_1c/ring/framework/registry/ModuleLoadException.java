package com._1c.ring.framework.registry;

/**
 * A module file can't be loaded: it is missing, unreadable or names no module class.
 */
public class ModuleLoadException extends Exception {

    /**
     * Constructor.
     * @param message a message describing the error
     */
    public ModuleLoadException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message a message describing the error
     * @param cause the original problem
     */
    public ModuleLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com._1c.ring.framework.registry;

/**
 * The module class that a module file names can't be created.
 */
public class ModuleInstantiationException extends RuntimeException {

    /**
     * Constructor.
     * @param message a message describing the error
     * @param cause the original problem
     */
    public ModuleInstantiationException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com._1c.ring.framework.registry;

/**
 * The command registry has no module, or several modules, for a query.
 */
public class ModuleLookupException extends Exception {

    /**
     * Constructor.
     * @param message a message for the user
     */
    public ModuleLookupException(String message) {
        super(message);
    }
}

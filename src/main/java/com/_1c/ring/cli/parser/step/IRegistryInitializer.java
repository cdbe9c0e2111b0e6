package com._1c.ring.cli.parser.step;

import com._1c.ring.framework.registry.ICommandRegistry;
import com._1c.ring.framework.registry.IInstanceRegistry;

/**
 * Supplies the command and instance registries, each backed by a file set through its setter.
 * Registries are requested only on demand: when the command context is first built, or when a
 * command asks for one.
 */
public interface IRegistryInitializer {

    /**
     * Sets the file to load/store data for the command registry.
     * @param fileName a name of the data storage file
     */
    void setCommandRegistryFile(String fileName);

    /**
     * Provides an instance of the command registry with some lazy-initialization logic.
     * @return an initialized instance of a command registry
     * @throws SystemException if the registry cannot be initialized
     */
    ICommandRegistry getCommandRegistry() throws SystemException;

    /**
     * Sets the file to load/store data for the instance registry.
     * @param fileName a name of the data storage file
     */
    void setInstanceRegistryFile(String fileName);

    /**
     * Provides an instance of the instance registry with some lazy-initialization logic.
     * @return an initialized instance of an instance registry
     * @throws SystemException if the registry cannot be initialized
     */
    IInstanceRegistry getInstanceRegistry() throws SystemException;

}

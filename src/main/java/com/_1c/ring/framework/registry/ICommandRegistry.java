package com._1c.ring.framework.registry;

import java.io.File;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * The command registry: the modules that the launcher can run, with their files.
 */
public interface ICommandRegistry {

    /**
     * Returns every module of the registry.
     * @return the module identities
     */
    @Nonnull
    Collection<ModuleId> getModules();

    /**
     * Finds the one module that matches a query.
     * @param query the query
     * @return the module identity
     * @throws ModuleLookupException if no module or several modules match
     */
    @Nonnull
    ModuleId findModule(@Nonnull ModuleQuery query) throws ModuleLookupException;

    /**
     * Returns the file of a module.
     * @param id the module identity
     * @return the module file
     * @throws ModuleLookupException if the registry has no such module
     */
    @Nonnull
    File getModulePath(@Nonnull ModuleId id) throws ModuleLookupException;
}

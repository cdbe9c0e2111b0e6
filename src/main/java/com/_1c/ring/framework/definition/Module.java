package com._1c.ring.framework.definition;

import com._1c.ring.framework.registry.ModuleId;

import javax.annotation.Nullable;

/**
 * The base of a module: the class that a module file names in its manifest attribute {@code Ring-Module}.
 * A module has a public constructor without parameters that adds its commands and subsystems.
 */
public abstract class Module extends CommandsContainer {

    private ModuleId id;

    /**
     * Gives the module the identity under which the command registry holds it; called by the module loader.
     * @param id the module identity
     */
    public final void setIdentity(ModuleId id) {
        this.id = id;
    }

    /**
     * Returns the module name.
     * @return the name
     */
    public String getName() {
        return id.getName();
    }

    /**
     * Returns the module version.
     * @return the version
     */
    public Version getVersion() {
        return id.getVersion();
    }

    /**
     * Returns the module architecture.
     * @return the architecture
     */
    public Architecture getArchitecture() {
        return id.getArchitecture();
    }

    /**
     * Returns the description shown in the list of modules.
     * @return a line of text
     */
    public abstract String getShortDescription();

    /**
     * Returns the description shown in the module help.
     * @return the text
     */
    public abstract String getDetailedDescription();

    /**
     * Returns the component whose instances the module's commands work on.
     * @return the component name, or null if the module is not an application module
     */
    @Nullable
    public String getApplicationType() {
        return null;
    }

    /**
     * Tells whether the module is an application module: its commands work on a component instance.
     * @return true if the module has an application type
     */
    public boolean isApplicationModule() {
        return getApplicationType() != null;
    }
}

package com._1c.ring.framework.registry;

import com._1c.ring.framework.definition.Architecture;
import com._1c.ring.framework.definition.Version;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A query for modules of the command registry: a name, and maybe a version and an architecture. An absent version
 * or architecture matches any.
 */
public final class ModuleQuery {

    private final String name;
    private final Version version;
    private final Architecture architecture;

    private ModuleQuery(String name, Version version, Architecture architecture) {
        this.name = name;
        this.version = version;
        this.architecture = architecture;
    }

    /**
     * Creates a query for any version and architecture of a module.
     * @param name the module name
     * @return the query
     */
    @Nonnull
    public static ModuleQuery forName(@Nonnull String name) {
        return new ModuleQuery(name, null, null);
    }

    /**
     * Returns the same query for a version.
     * @param version the version, or null for any
     * @return the query
     */
    @Nonnull
    public ModuleQuery withVersion(@Nullable Version version) {
        return new ModuleQuery(name, version, architecture);
    }

    /**
     * Returns the same query for an architecture.
     * @param architecture the architecture, or null for any
     * @return the query
     */
    @Nonnull
    public ModuleQuery forArchitecture(@Nullable Architecture architecture) {
        return new ModuleQuery(name, version, architecture);
    }

    /**
     * Returns the module name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the version.
     * @return the version, or null for any
     */
    @Nullable
    public Version getVersion() {
        return version;
    }

    /**
     * Returns the architecture.
     * @return the architecture, or null for any
     */
    @Nullable
    public Architecture getArchitecture() {
        return architecture;
    }

    /**
     * Tells whether a module matches the query.
     * @param id the module identity
     * @return true if it matches
     */
    public boolean matches(@Nonnull ModuleId id) {
        return name.equals(id.getName())
            && (version == null || version.equals(id.getVersion()))
            && (architecture == null || architecture == id.getArchitecture());
    }

    @Override
    public String toString() {
        return name + (version == null ? "" : "@" + version) + (architecture == null ? "" : ":" + architecture);
    }
}

package com._1c.ring.framework.registry;

import com._1c.ring.framework.definition.Architecture;
import com._1c.ring.framework.definition.Version;

import java.util.Objects;

/**
 * The identity of a module in the command registry: name, version and architecture.
 */
public final class ModuleId {

    private final String name;
    private final Version version;
    private final Architecture architecture;

    /**
     * Constructor.
     * @param name the module name
     * @param version the module version
     * @param architecture the module architecture
     */
    public ModuleId(String name, Version version, Architecture architecture) {
        this.name = name;
        this.version = version;
        this.architecture = architecture;
    }

    /**
     * Returns the module name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the module version.
     * @return the version
     */
    public Version getVersion() {
        return version;
    }

    /**
     * Returns the module architecture.
     * @return the architecture
     */
    public Architecture getArchitecture() {
        return architecture;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ModuleId)) {
            return false;
        }
        ModuleId other = (ModuleId) obj;
        return name.equals(other.name) && version.equals(other.version) && architecture == other.architecture;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version, architecture);
    }

    @Override
    public String toString() {
        return name + "@" + version + ":" + architecture;
    }
}

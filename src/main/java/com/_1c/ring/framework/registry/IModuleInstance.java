package com._1c.ring.framework.registry;

import com._1c.ring.framework.definition.Architecture;
import com._1c.ring.framework.definition.Module;

import java.io.Closeable;

import javax.annotation.Nonnull;

/**
 * A loaded module. Closing it releases the module's classes.
 */
public interface IModuleInstance extends Closeable {

    /**
     * Returns the module.
     * @return the module
     */
    @Nonnull
    Module getModule();

    /**
     * Returns the architecture of the module.
     * @return the architecture
     */
    @Nonnull
    Architecture getArchitecture();

    /**
     * Tells whether the module has native code (manifest attribute {@code Ring-Use-Native: true}).
     * @return true if the module has native code
     */
    boolean isUseNative();
}

package com._1c.ring.framework.registry;

import com._1c.ring.framework.definition.Architecture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The environment the launcher runs in.
 */
public interface IEnvironment {

    /**
     * Returns an environment variable.
     * @param name the variable name
     * @return the value, or null if the variable is not set
     */
    @Nullable
    String getEnv(String name);

    /**
     * Returns the architecture of the JVM.
     * @return the architecture
     * @throws UnsupportedArchitectureException if the JVM's architecture is neither x86 nor x86_64
     */
    @Nonnull
    Architecture getArchitecture() throws UnsupportedArchitectureException;

    /**
     * The architecture of the JVM is neither x86 nor x86_64.
     */
    class UnsupportedArchitectureException extends RuntimeException {

        private final String architecture;

        /**
         * Constructor.
         * @param architecture the JVM's architecture name
         */
        public UnsupportedArchitectureException(String architecture) {
            super(architecture);
            this.architecture = architecture;
        }

        /**
         * Returns the JVM's architecture name.
         * @return the name
         */
        public String getArchitecture() {
            return architecture;
        }
    }
}

package com._1c.ring.framework.definition;

import javax.annotation.Nullable;

/**
 * The processor architecture of a module or of the JVM.
 */
public enum Architecture {
    X86("x86"),
    X86_64("x86_64");

    private final String displayName;

    Architecture(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Finds the architecture by its name, ignoring case.
     * @param name a name such as x86 or x86_64
     * @return the architecture, or null if the name is unknown
     */
    @Nullable
    public static Architecture findByName(String name) {
        for (Architecture architecture : values()) {
            if (architecture.displayName.equalsIgnoreCase(name)) {
                return architecture;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return displayName;
    }
}

package com._1c.ring.cli;

import com._1c.ring.framework.definition.Architecture;
import com._1c.ring.framework.registry.IEnvironment;

/**
 * The environment of the running JVM: its environment variables and the architecture named by {@code os.arch}.
 */
public class SystemEnvironment implements IEnvironment {

    @Override
    public String getEnv(String name) {
        return System.getenv(name);
    }

    @Override
    public Architecture getArchitecture() {
        String arch = System.getProperty("os.arch");
        switch (arch) {
            case "amd64":
            case "x86_64":
                return Architecture.X86_64;
            case "x86":
            case "i386":
            case "i686":
                return Architecture.X86;
            default:
                throw new UnsupportedArchitectureException(arch);
        }
    }
}

package com._1c.ring.framework.definition;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The commands and subsystems of a module or of a subsystem, in the order they are added.
 */
public abstract class CommandsContainer implements ICommandsContainer {

    private final Map<String, Class<? extends Command<?>>> commands = new LinkedHashMap<>();
    private final Map<String, SubSystem> subSystems = new LinkedHashMap<>();

    /**
     * Returns the commands.
     * @return command classes by command names
     */
    @Nonnull
    public Map<String, Class<? extends Command<?>>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }

    /**
     * Returns the subsystems.
     * @return subsystems by their names
     */
    @Nonnull
    public Map<String, SubSystem> getSubSystems() {
        return Collections.unmodifiableMap(subSystems);
    }

    @Override
    public Class<? extends Command<?>> getCommand(String name) {
        return commands.get(name);
    }

    @Override
    public SubSystem getSubSystem(String name) {
        return subSystems.get(name);
    }

    /**
     * Adds a command.
     * @param name the name that the user types
     * @param commandClass the command class; it must have a public constructor without parameters
     */
    protected void addCommand(@Nonnull String name, @Nonnull Class<? extends Command<?>> commandClass) {
        commands.put(name, commandClass);
    }

    /**
     * Adds a subsystem.
     * @param subSystem the subsystem
     */
    protected void addSubSystem(@Nonnull SubSystem subSystem) {
        subSystems.put(subSystem.getName(), subSystem);
    }
}

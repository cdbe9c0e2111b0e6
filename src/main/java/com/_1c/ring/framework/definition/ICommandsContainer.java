package com._1c.ring.framework.definition;

import javax.annotation.Nullable;

/**
 * A module or a subsystem: it holds commands and subsystems by their names.
 */
public interface ICommandsContainer {

    /**
     * Finds a command.
     * @param name the name of the command
     * @return the command class, or null if there is no such command
     */
    @Nullable
    Class<? extends Command<?>> getCommand(String name);

    /**
     * Finds a subsystem.
     * @param name the name of the subsystem
     * @return the subsystem, or null if there is no such subsystem
     */
    @Nullable
    SubSystem getSubSystem(String name);
}

package com._1c.ring.framework.definition;

import com.google.common.base.Strings;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A group of commands of a module, typed before the command name. It may have an id parameter, typed as
 * {@code <subsystem> --<id parameter> <value>}, that its commands may need.
 */
public class SubSystem extends CommandsContainer {

    private final String name;
    private final String idParam;
    private final String idParamDescription;
    private final Set<String> idDependentCommands = new HashSet<>();
    private SubSystem parent;

    /**
     * Creates a subsystem without an id parameter.
     * @param name the name that the user types
     */
    public SubSystem(@Nonnull String name) {
        this(name, null, null);
    }

    /**
     * Creates a subsystem with an id parameter.
     * @param name the name that the user types
     * @param idParam the name of the id parameter, without the leading hyphens
     * @param idParamDescription the description of the id parameter
     */
    public SubSystem(@Nonnull String name, @Nullable String idParam, @Nullable String idParamDescription) {
        this.name = name;
        this.idParam = idParam;
        this.idParamDescription = idParamDescription;
    }

    /**
     * Adds a command.
     * @param name the name that the user types
     * @param commandClass the command class; it must have a public constructor without parameters
     * @param needId true if the command needs the ids of this subsystem and of its ancestors
     */
    public void addCommand(@Nonnull String name, @Nonnull Class<? extends Command<?>> commandClass, boolean needId) {
        addCommand(name, commandClass);
        if (needId) {
            idDependentCommands.add(name);
        }
    }

    @Override
    public void addSubSystem(@Nonnull SubSystem subSystem) {
        super.addSubSystem(subSystem);
        subSystem.parent = this;
    }

    /**
     * Returns the subsystem name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the name of the id parameter.
     * @return the name, without the leading hyphens, or null if the subsystem has no id
     */
    @Nullable
    public String getIdParam() {
        return idParam;
    }

    /**
     * Returns the description of the id parameter.
     * @return the description
     */
    @Nullable
    public String getIdParamDescription() {
        return idParamDescription;
    }

    /**
     * Returns the subsystem that holds this one.
     * @return the parent, or null if the module holds this subsystem
     */
    @Nullable
    public SubSystem getParent() {
        return parent;
    }

    /**
     * Tells whether a command needs the subsystem ids.
     * @param commandName the name of a command of this subsystem
     * @return true if the command needs the ids
     */
    public boolean needId(String commandName) {
        return idDependentCommands.contains(commandName);
    }

    /**
     * Returns the subsystems whose ids the commands that need ids must get: this one and its ancestors that have
     * an id parameter.
     * @return the subsystems, the outermost first
     */
    @Nonnull
    public List<SubSystem> getIdDependentSystems() {
        LinkedList<SubSystem> result = new LinkedList<>();
        for (SubSystem s = this; s != null; s = s.parent) {
            if (!Strings.isNullOrEmpty(s.idParam)) {
                result.addFirst(s);
            }
        }
        return result;
    }
}

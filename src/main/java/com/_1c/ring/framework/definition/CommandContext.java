package com._1c.ring.framework.definition;

import com._1c.ring.framework.registry.ICommandRegistry;
import com._1c.ring.framework.registry.IEnvironment;
import com._1c.ring.framework.registry.IInstanceRegistry;
import com._1c.ring.framework.registry.IModuleInstance;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * What a command gets from the launcher when it is executed.
 */
public class CommandContext {

    private final IFrameworkLogger logger;
    private final IInstanceRegistry instanceRegistry;
    private final ICommandRegistry commandRegistry;
    private final IModuleInstance moduleInstance;
    private final IEnvironment environment;
    private final Map<String, String> subSystemIds = new HashMap<>();
    private Instance instance;

    /**
     * Constructor.
     * @param logger the logger
     * @param instanceRegistry the instance registry
     * @param commandRegistry the command registry
     * @param moduleInstance the loaded module
     * @param environment the environment
     */
    public CommandContext(IFrameworkLogger logger, IInstanceRegistry instanceRegistry,
                          ICommandRegistry commandRegistry, IModuleInstance moduleInstance,
                          IEnvironment environment) {
        this.logger = logger;
        this.instanceRegistry = instanceRegistry;
        this.commandRegistry = commandRegistry;
        this.moduleInstance = moduleInstance;
        this.environment = environment;
    }

    /**
     * Returns the logger.
     * @return the logger
     */
    public IFrameworkLogger getLogger() {
        return logger;
    }

    /**
     * Returns the instance registry.
     * @return the instance registry
     */
    public IInstanceRegistry getInstanceRegistry() {
        return instanceRegistry;
    }

    /**
     * Returns the command registry.
     * @return the command registry
     */
    public ICommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    /**
     * Returns the loaded module.
     * @return the module instance
     */
    public IModuleInstance getModuleInstance() {
        return moduleInstance;
    }

    /**
     * Returns the environment.
     * @return the environment
     */
    public IEnvironment getEnvironment() {
        return environment;
    }

    /**
     * Returns the ids typed after the subsystems.
     * @return the ids by subsystem names; modifiable
     */
    public Map<String, String> getSubSystemIds() {
        return subSystemIds;
    }

    /**
     * Returns the component instance chosen with --instance.
     * @return the instance, or null if none is chosen
     */
    @Nullable
    public Instance getInstance() {
        return instance;
    }

    /**
     * Sets the chosen component instance.
     * @param instance the instance
     */
    public void setInstance(Instance instance) {
        this.instance = instance;
    }
}

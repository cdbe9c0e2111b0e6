package com._1c.ring.framework.registry;

import com._1c.ring.framework.definition.Instance;

import javax.annotation.Nullable;

/**
 * The instance registry: the installed instances of components.
 */
public interface IInstanceRegistry {

    /**
     * Finds an instance.
     * @param name the instance name
     * @return the instance, or null if there is no such instance
     */
    @Nullable
    Instance findByName(String name);
}

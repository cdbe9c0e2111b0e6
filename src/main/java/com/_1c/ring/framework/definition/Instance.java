package com._1c.ring.framework.definition;

import java.io.File;

/**
 * An installed instance of a component, held by the instance registry.
 */
public class Instance {

    private final String name;
    private final String component;
    private final File root;

    /**
     * Constructor.
     * @param name the instance name
     * @param component the name of the component
     * @param root the root folder of the instance
     */
    public Instance(String name, String component, File root) {
        this.name = name;
        this.component = component;
        this.root = root;
    }

    /**
     * Returns the instance name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the name of the component.
     * @return the component
     */
    public String getComponent() {
        return component;
    }

    /**
     * Returns the root folder of the instance.
     * @return the folder
     */
    public File getRoot() {
        return root;
    }

    /**
     * Tells whether the instance is valid: its root folder exists.
     * @return true if the instance is valid
     */
    public boolean isValid() {
        return root.isDirectory();
    }
}

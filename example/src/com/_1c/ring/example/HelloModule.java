package com._1c.ring.example;

import com._1c.ring.framework.definition.Module;

/**
 * An example module: its manifest names this class in the attribute Ring-Module.
 */
public class HelloModule extends Module {

    /**
     * Adds the module's commands.
     */
    public HelloModule() {
        addCommand("greet", GreetCommand.class);
    }

    @Override
    public String getShortDescription() {
        return "Greets the user.";
    }

    @Override
    public String getDetailedDescription() {
        return "An example module of ring with one command.";
    }
}

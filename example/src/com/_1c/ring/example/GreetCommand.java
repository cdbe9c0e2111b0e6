/*
 * Builds a greeting for the given name, repeated as many times as --times says with one greeting
 * per line, and returns it as the command's result. A count below 1 fails the command with exit
 * code 3.
 */
package com._1c.ring.example;

import com._1c.ring.framework.definition.Command;
import com._1c.ring.framework.definition.CommandContext;
import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.NamedParam;

import javax.annotation.Nonnull;

/**
 * Greets someone: {@code ring hello greet --name <name> [--times <count>]}.
 */
public class GreetCommand extends Command<String> {

    @NamedParam(name = "name", required = true)
    private String name;

    @NamedParam(name = "times")
    private int times = 1;

    @Override
    public String execute(@Nonnull CommandContext context) throws CommandFailedException {
        if (times < 1) {
            throw new CommandFailedException("--times must be at least 1.", 3);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            // The separator goes before every greeting except the first. With times 2 and name Ann
            // the result is "Hello, Ann!", a line separator, then "Hello, Ann!", and there is no
            // trailing separator.
            sb.append(i > 0 ? System.lineSeparator() : "").append("Hello, ").append(name).append('!');
        }
        return sb.toString();
    }

    @Override
    public String getDescription() {
        return "Prints a greeting.";
    }

    @Override
    public String getParameterDescription(String name) {
        // Any parameter name other than "name" gets the description of the count.
        return "name".equals(name) ? "Who to greet." : "How many times to greet.";
    }
}

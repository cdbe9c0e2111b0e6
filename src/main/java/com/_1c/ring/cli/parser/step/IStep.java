package com._1c.ring.cli.parser.step;

import javax.annotation.Nonnull;

/**
 * A step of the command line parser of the CLI tool.
 */
public interface IStep {

    /**
     * Executes all necessary logic associated with the current step.
     *
     * @param ctx an object that transfers all necessary input and output between all steps
     */
    void execute(@Nonnull ExecutionContext ctx);
}

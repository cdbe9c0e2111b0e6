package com._1c.ring.cli.parser.step;

/**
 * The entity that can interrupt program execution and exit with a certain return code.
 * Used by the CLI tool to exit without running System.exit().
 */
public interface ITerminator {

    /**
     * Non-zero process exit codes. LastStep reads 0 as success and then does not terminate.
     */
    int BAD_COMMAND_CODE = -2;
    int SYSTEM_ERROR_CODE = -50;
    int IO_ERROR_CODE = -51;

    /**
     * Instantly interrupts program execution and returns to the operating system the specified return code.
     * @param code a number to be returned to the operating system
     */
    void terminate(int code);
}

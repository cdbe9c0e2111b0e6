package com._1c.ring.cli.parser.step;

/**
 * Used by the CLI tool to print results and errors to the user.
 */
public interface IOutput {

    /**
     * Prints a string to the output followed by the system dependent line separator.
     * @param message a string to print out to the user
     */
    void println(CharSequence message);
}

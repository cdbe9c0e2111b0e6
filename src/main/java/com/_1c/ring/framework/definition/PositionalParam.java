package com._1c.ring.framework.definition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a command that takes the value of a parameter by its position. Every positional parameter
 * is required.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PositionalParam {

    /**
     * Returns the position of the parameter after the command name.
     * @return the position, counted from 0
     */
    int order();

    /**
     * Returns the name that the help shows for the parameter.
     * @return the name
     */
    String helpAlias();
}

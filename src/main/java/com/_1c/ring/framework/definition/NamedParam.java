package com._1c.ring.framework.definition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a command that takes the value of a named parameter: {@code --<name> <value>}.
 * A boolean field is a flag; an array field takes every value up to the next named parameter, and a
 * {@code Map<String, String>} field takes them as {@code key=value} pairs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NamedParam {

    /**
     * Returns the name of the parameter.
     * @return the name, without the leading hyphens
     */
    String name();

    /**
     * Tells whether the parameter must be given.
     * @return true if the parameter is required
     */
    boolean required() default false;
}

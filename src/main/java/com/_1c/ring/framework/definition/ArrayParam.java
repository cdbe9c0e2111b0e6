package com._1c.ring.framework.definition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an array field of a command that takes all the parameters typed after the command name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ArrayParam {

    /**
     * Tells whether at least one parameter must be given.
     * @return true if the parameters are required
     */
    boolean required() default false;

    /**
     * Returns the name that the help shows for the parameters.
     * @return the name
     */
    String helpAlias();
}

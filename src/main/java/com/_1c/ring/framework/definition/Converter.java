package com._1c.ring.framework.definition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the converter of a parameter's value, used instead of {@link DefaultConverters}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Converter {

    /**
     * Returns the converter class; it must have a public constructor without parameters.
     * @return the converter class
     */
    Class<? extends IParameterConverter<?>> value();
}

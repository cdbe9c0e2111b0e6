// Replacement for the maker's message library com._1c.g5.i18n, which can't be had: written from its callers.
package com._1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The text that a method of a {@link Localizable} interface returns, in {@link java.text.MessageFormat} syntax.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefaultString {

    /**
     * Returns the message pattern.
     * @return the pattern, with {0}, {1}, … standing for the method's arguments
     */
    String value();
}

// Replacement for the maker's message library com._1c.g5.i18n, which can't be had: written from its callers.
package com._1c.g5.i18n;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;

import javax.annotation.Nonnull;

/**
 * Creates the objects that implement {@link Localizable} interfaces.
 */
public final class LocalizableFactory {

    private LocalizableFactory() {
    }

    /**
     * Creates an object of a {@link Localizable} interface. Each of its methods returns its {@link DefaultString}
     * with the call's arguments put in at {0}, {1}, … as {@link MessageFormat} does.
     * @param type the interface
     * @param <T> the type of the interface
     * @return the object
     */
    @Nonnull
    public static <T> T create(@Nonnull Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String pattern = method.getAnnotation(DefaultString.class).value();
                return new MessageFormat(pattern).format(args == null ? new Object[0] : args);
            }
        }));
    }
}

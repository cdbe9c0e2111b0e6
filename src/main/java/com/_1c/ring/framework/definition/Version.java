/*
 * Parses dot-separated decimal text once into an int array. Comparison, equality and hashing all
 * use that array, while toString returns the text exactly as given. Instances are made only by
 * valueOf, which raises VersionFormatException with a localized message for bad text.
 */
package com._1c.ring.framework.definition;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * A version of a module: dot-separated numbers such as 1.0.0, compared part by part.
 */
public final class Version implements Comparable<Version> {

    private final String text;
    private final int[] parts;

    private Version(String text, int[] parts) {
        this.text = text;
        this.parts = parts;
    }

    /**
     * Parses a version.
     * @param text dot-separated numbers such as 1.0.0
     * @return the version
     * @throws VersionFormatException if the text is not a version
     */
    @Nonnull
    public static Version valueOf(String text) throws VersionFormatException {
        // The pattern rejects null, empty text, signs, spaces and leading, trailing or doubled
        // dots, so every split part is a nonempty digit run.
        if (text == null || !text.matches("\\d+(\\.\\d+)*")) {
            throw new VersionFormatException(IMessagesList.Messages.invalidVersion(text));
        }
        String[] strings = text.split("\\.");
        int[] parts = new int[strings.length];
        try {
            for (int i = 0; i < strings.length; i++) {
                parts[i] = Integer.parseInt(strings[i]);
            }
        } catch (NumberFormatException ex) {
            throw new VersionFormatException(IMessagesList.Messages.invalidVersion(text));
        }
        return new Version(text, parts);
    }

    @Override
    public int compareTo(@Nonnull Version other) {
        // Parts are compared in order over the common prefix. For example, 1.2.0 against 1.10
        // compares 2 with 10, so the first is smaller.
        for (int i = 0; i < Math.min(parts.length, other.parts.length); i++) {
            int c = Integer.compare(parts[i], other.parts[i]);
            if (c != 0) {
                return c;
            }
        }
        // With an equal prefix, fewer parts sort first, so 1.0 precedes 1.0.0.
        return Integer.compare(parts.length, other.parts.length);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses numbers, not text, so 01.2 equals 1.2 though their toString differs. This
        // agrees with compareTo returning zero.
        return obj instanceof Version && Arrays.equals(parts, ((Version) obj).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        return text;
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Invalid version \"{0}\": dot-separated numbers such as 1.0.0 are expected.")
        String invalidVersion(String text);
    }
}

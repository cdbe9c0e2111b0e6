package com._1c.ring.cli.parser.step;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.ring.framework.definition.Architecture;
import com._1c.ring.framework.definition.Version;
import com._1c.ring.framework.definition.VersionFormatException;
import com._1c.ring.framework.registry.ModuleQuery;

/**
 * Creates new {@link ModuleQuery} based on string representation of {@code name[@version][:arch]}.
 */

public class ModuleQueryBuilder {

    /**
     * Builds a module query.
     * @param string <code>name[@version][:arch]</code>
     * @return built ModuleQuery
     * @throws BadCommandException in case of incorrect architecture or version or a missing module name
     */
    public ModuleQuery makeQuery(String string) throws BadCommandException {
        Version version = null;
        Architecture architecture = null;

        String p = string;
        // The architecture is split off first, at the last colon, so "@" is searched only in what
        // remains. "name@ver:arch" gives arch, then ver, then name.
        int i = p.lastIndexOf(":");
        // Ex: name[@version]:arch
        if (i != -1) {
            String archStr = p.substring(i + 1);
            architecture = Architecture.findByName(archStr);
            // An unknown architecture name is rejected rather than ignored.
            if (architecture == null) {
                throw new BadCommandException(IMessagesList.Messages.invalidArch());
            }

            p = p.substring(0, i);
        }

        i = p.lastIndexOf("@");
        // Ex: name@version[:arch]
        if (i != -1) {
            try {
                version = Version.valueOf(p.substring(i + 1));
                // The version text is cut off only after it parses, and a bad version fails the
                // whole query.
                p = p.substring(0, i);
            } catch (VersionFormatException ex) {
                throw new BadCommandException(IMessagesList.Messages.invalidVersion());
            }
        }

        String name = p;
        // Inputs such as "@ver" or ":arch" leave an empty name and are rejected. A null string
        // throws NullPointerException at the first lastIndexOf.
        if (name.isEmpty()) {
            throw new BadCommandException(IMessagesList.Messages.moduleNameAbsent());
        }

        // Version and architecture stay null when their parts are absent.
        return ModuleQuery.forName(name).withVersion(version).forArchitecture(architecture);
    }

    @Localizable
    interface IMessagesList {

        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        /**
         * Functional exception message 'Invalid architecture specified'.
         *
         * @return Message content.
         */
        @DefaultString("The architecture is not supported or not specified.")
        String invalidArch();

        /**
         * Functional exception message 'Invalid version specified'.
         *
         * @return Message content.
         */
        @DefaultString("The version is invalid or not specified.")
        String invalidVersion();

        /**
         * Functional exception message 'Empty module name specified'.
         *
         * @return Message content.
         */
        @DefaultString("The module name is required. Syntax: <module name>[@<version>][:<architecure>]")
        String moduleNameAbsent();
    }
}

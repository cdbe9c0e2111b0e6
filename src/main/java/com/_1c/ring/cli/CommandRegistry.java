/*
 * Answers module lookups from a map of module identities to module files. The map is built by the
 * registry initializer and held as given. findModule tests every identity against a query and
 * accepts exactly one match, while getModulePath looks up the file by an exact identity. Both
 * lookups report failure as ModuleLookupException with a localized message.
 */
package com._1c.ring.cli;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.ring.framework.registry.ICommandRegistry;
import com._1c.ring.framework.registry.ModuleId;
import com._1c.ring.framework.registry.ModuleLookupException;
import com._1c.ring.framework.registry.ModuleQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The command registry read from a registry file by {@link FileRegistryInitializer}.
 */
class CommandRegistry implements ICommandRegistry {

    /**
     * The map is held by reference, not copied. Its iteration order is the order in which
     * findModule tests identities.
     */
    private final Map<ModuleId, File> modules;

    CommandRegistry(Map<ModuleId, File> modules) {
        this.modules = modules;
    }

    @Override
    public Collection<ModuleId> getModules() {
        // Callers cannot change this view, but it follows any later change to the map.
        return Collections.unmodifiableSet(modules.keySet());
    }

    @Override
    public ModuleId findModule(ModuleQuery query) throws ModuleLookupException {
        // All matches are collected instead of stopping at the first one. A query that matches two
        // entries is reported as ambiguous rather than silently resolved to whichever entry comes
        // first.
        List<ModuleId> found = new ArrayList<>();
        for (ModuleId id : modules.keySet()) {
            if (query.matches(id)) {
                found.add(id);
            }
        }
        if (found.isEmpty()) {
            throw new ModuleLookupException(IMessagesList.Messages.moduleNotFound(query));
        }
        if (found.size() > 1) {
            throw new ModuleLookupException(IMessagesList.Messages.severalModulesFound(query));
        }
        return found.get(0);
    }

    @Override
    public File getModulePath(ModuleId id) throws ModuleLookupException {
        File file = modules.get(id);
        // A missing key reads as null here, and that is reported as "not found".
        if (file == null) {
            throw new ModuleLookupException(IMessagesList.Messages.moduleNotFound(id));
        }
        return file;
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Module \"{0}\" is not found in the command registry.")
        String moduleNotFound(Object module);

        @DefaultString("The command registry contains multiple entries for module \"{0}\". "
            + "Specify the module version and/or architecture: <module>[@<version>][:<architecture>].")
        String severalModulesFound(ModuleQuery query);
    }
}

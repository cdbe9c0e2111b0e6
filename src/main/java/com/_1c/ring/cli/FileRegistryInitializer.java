/*
 * Reads the command and instance registries from key=value text files and caches each one after
 * its first read. The setters choose which file is read, so they must be called before the
 * matching getter. A command key is parsed into a ModuleId that needs both a version and an
 * architecture. An instance value is split at its first colon into a component and a root folder.
 * Malformed lines and read errors become a SystemException that names the file.
 */
package com._1c.ring.cli;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.ring.cli.parser.step.BadCommandException;
import com._1c.ring.cli.parser.step.IRegistryInitializer;
import com._1c.ring.cli.parser.step.ModuleQueryBuilder;
import com._1c.ring.cli.parser.step.SystemException;
import com._1c.ring.framework.definition.Instance;
import com._1c.ring.framework.registry.ICommandRegistry;
import com._1c.ring.framework.registry.IInstanceRegistry;
import com._1c.ring.framework.registry.ModuleId;
import com._1c.ring.framework.registry.ModuleQuery;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads the registries from text files when they are first asked for. Each line of a file is an entry
 * {@code key=value}; empty lines and lines that start with # are skipped, and a file that doesn't exist is an empty
 * registry. The command registry holds {@code <name>@<version>:<architecture>=<module file>}, the instance registry
 * {@code <instance name>=<component>:<root folder>}; a relative path is taken from the registry file's folder.
 */
public class FileRegistryInitializer implements IRegistryInitializer {

    /**
     * These default names are relative, so they resolve against the working directory when the
     * registry is first read.
     */
    static final String COMMAND_REGISTRY_FILE = "ring-commands.cfg";
    static final String INSTANCE_REGISTRY_FILE = "ring-instances.cfg";

    /**
     * Once a registry is cached, changing its file name has no effect.
     */
    private String commandRegistryFile = COMMAND_REGISTRY_FILE;
    private String instanceRegistryFile = INSTANCE_REGISTRY_FILE;
    private ICommandRegistry commandRegistry;
    private IInstanceRegistry instanceRegistry;

    @Override
    public void setCommandRegistryFile(String fileName) {
        commandRegistryFile = fileName;
    }

    @Override
    public ICommandRegistry getCommandRegistry() throws SystemException {
        if (commandRegistry == null) {
            // Making the path absolute gives the file a parent folder. That lets resolve place
            // relative module paths next to the registry file, and error messages show the full
            // path.
            File file = new File(commandRegistryFile).getAbsoluteFile();
            // LinkedHashMap keeps the entries in the order of the file's lines.
            Map<ModuleId, File> modules = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : readEntries(file).entrySet()) {
                modules.put(parseModuleId(file, e.getKey()), resolve(file, e.getValue()));
            }
            commandRegistry = new CommandRegistry(modules);
        }
        return commandRegistry;
    }

    @Override
    public void setInstanceRegistryFile(String fileName) {
        instanceRegistryFile = fileName;
    }

    @Override
    public IInstanceRegistry getInstanceRegistry() throws SystemException {
        if (instanceRegistry == null) {
            File file = new File(instanceRegistryFile).getAbsoluteFile();
            final Map<String, Instance> instances = new HashMap<>();
            for (Map.Entry<String, String> e : readEntries(file).entrySet()) {
                String value = e.getValue();
                // The split happens at the first colon only. For example, "srv:C:\x" gives i = 3,
                // component "srv" and root "C:\x". When there is no colon (i = -1), the component
                // is empty (i = 0) or the root is empty (colon last), the entry is rejected.
                int i = value.indexOf(':');
                if (i <= 0 || i == value.length() - 1) {
                    throw new SystemException(IMessagesList.Messages.invalidEntry(file, e.getKey() + "=" + value));
                }
                File root = resolve(file, value.substring(i + 1).trim());
                instances.put(e.getKey(), new Instance(e.getKey(), value.substring(0, i).trim(), root));
            }
            instanceRegistry = new IInstanceRegistry() {
                @Override
                public Instance findByName(String name) {
                    // Unknown instance names give null.
                    return instances.get(name);
                }
            };
        }
        return instanceRegistry;
    }

    private static Map<String, String> readEntries(File file) {
        Map<String, String> entries = new LinkedHashMap<>();
        // A missing file is not an error; it reads as an empty registry.
        if (!file.exists()) {
            return entries;
        }
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                String entry = line.trim();
                // Lines are trimmed first, so an indented # still marks a comment.
                if (entry.isEmpty() || entry.startsWith("#")) {
                    continue;
                }
                // Splitting at the first '=' lets a value contain '='. For example, "a=b=c" gives
                // key "a" and value "b=c". A line whose key or value is empty is rejected. A
                // repeated key keeps its first position but takes the later value.
                int i = entry.indexOf('=');
                if (i <= 0 || i == entry.length() - 1) {
                    throw new SystemException(IMessagesList.Messages.invalidEntry(file, entry));
                }
                entries.put(entry.substring(0, i).trim(), entry.substring(i + 1).trim());
            }
        } catch (IOException ex) {
            // The IOException is kept as the cause, and its text goes into the message.
            throw new SystemException(IMessagesList.Messages.cantReadFile(file, ex.toString()), ex);
        }
        return entries;
    }

    private static ModuleId parseModuleId(File file, String text) {
        try {
            ModuleQuery query = new ModuleQueryBuilder().makeQuery(text);
            // A key missing a version or an architecture is rejected, and so is one the builder
            // refuses. Both cases fall through to the same message naming the file.
            if (query.getVersion() != null && query.getArchitecture() != null) {
                return new ModuleId(query.getName(), query.getVersion(), query.getArchitecture());
            }
        } catch (BadCommandException ex) {
            // reported below, with the file
        }
        throw new SystemException(IMessagesList.Messages.invalidEntry(file, text));
    }

    private static File resolve(File registryFile, String path) {
        File file = new File(path);
        // For example, registry /etc/ring/ring-commands.cfg with value mods/hello.jar resolves to
        // /etc/ring/mods/hello.jar, while an absolute value is kept as written.
        return file.isAbsolute() ? file : new File(registryFile.getParentFile(), path);
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Cannot read registry file {0}: {1}")
        String cantReadFile(File file, String reason);

        @DefaultString("Registry file {0} has an invalid entry: \"{1}\".")
        String invalidEntry(File file, String entry);
    }
}

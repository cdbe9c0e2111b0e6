package com._1c.ring.framework.registry;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.ring.framework.definition.Architecture;
import com._1c.ring.framework.definition.Module;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.annotation.Nonnull;

/**
 * Loads modules. A module file is a jar, or a folder of classes, whose META-INF/MANIFEST.MF names the module class
 * in the attribute {@code Ring-Module}; {@code Ring-Use-Native: true} marks a module with native code.
 */
public class ModuleLoader {

    static final String MODULE_ATTRIBUTE = "Ring-Module";
    static final String USE_NATIVE_ATTRIBUTE = "Ring-Use-Native";

    /**
     * Loads a module in a class loader of its own, whose parent is the launcher's.
     * @param id the module identity, given to the module
     * @param file the module file
     * @return the loaded module; closing it closes its class loader
     * @throws ModuleLoadException if the file is missing, unreadable or names no module class
     * @throws ModuleInstantiationException if the module class can't be created
     */
    @Nonnull
    public IModuleInstance loadModule(@Nonnull final ModuleId id, @Nonnull File file)
        throws ModuleLoadException, ModuleInstantiationException {
        final Attributes attributes = readManifest(file);
        final String className = attributes.getValue(MODULE_ATTRIBUTE);
        if (Strings.isNullOrEmpty(className)) {
            throw new ModuleLoadException(IMessagesList.Messages.noModuleClass(file, MODULE_ATTRIBUTE));
        }
        final URLClassLoader loader;
        try {
            loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, ModuleLoader.class.getClassLoader());
        } catch (IOException ex) {
            throw new ModuleLoadException(IMessagesList.Messages.cantReadFile(file, ex.getMessage()), ex);
        }
        final Module module;
        try {
            module = Class.forName(className, true, loader).asSubclass(Module.class).getDeclaredConstructor()
                          .newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ex) {
            try {
                loader.close();
            } catch (IOException ce) {
                ex.addSuppressed(ce);
            }
            throw new ModuleInstantiationException(IMessagesList.Messages.cantCreateModule(className, ex), ex);
        }
        module.setIdentity(id);
        final boolean useNative = "true".equalsIgnoreCase(attributes.getValue(USE_NATIVE_ATTRIBUTE));

        return new IModuleInstance() {
            @Override
            public Module getModule() {
                return module;
            }

            @Override
            public Architecture getArchitecture() {
                return id.getArchitecture();
            }

            @Override
            public boolean isUseNative() {
                return useNative;
            }

            @Override
            public void close() throws IOException {
                loader.close();
            }
        };
    }

    private Attributes readManifest(File file) throws ModuleLoadException {
        if (!file.exists()) {
            throw new ModuleLoadException(IMessagesList.Messages.fileNotFound(file));
        }
        Manifest manifest;
        try {
            if (file.isDirectory()) {
                try (InputStream in = new FileInputStream(new File(file, JarFile.MANIFEST_NAME))) {
                    manifest = new Manifest(in);
                }
            } else {
                try (JarFile jar = new JarFile(file)) {
                    manifest = jar.getManifest();
                }
            }
        } catch (IOException ex) {
            throw new ModuleLoadException(IMessagesList.Messages.cantReadFile(file, ex.getMessage()), ex);
        }
        return manifest == null ? new Attributes() : manifest.getMainAttributes();
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Module file {0} is not found.")
        String fileNotFound(File file);

        @DefaultString("Cannot read module file {0}: {1}")
        String cantReadFile(File file, String reason);

        @DefaultString("Module file {0} has no manifest attribute {1}.")
        String noModuleClass(File file, String attribute);

        @DefaultString("Cannot create module class {0}: {1}")
        String cantCreateModule(String className, Throwable reason);
    }
}

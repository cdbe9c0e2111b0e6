/*
 * Checks that ModuleLoader turns a folder whose META-INF/MANIFEST.MF names a module class into a
 * module instance carrying the given ModuleId. It also checks which bad inputs give
 * ModuleLoadException and which give ModuleInstantiationException. Each test gets a fresh
 * temporary folder, and that folder is itself the module.
 */
package com._1c.ring.framework.registry;

import com._1c.ring.cli.TestModules;
import com._1c.ring.framework.definition.Architecture;
import com._1c.ring.framework.definition.Version;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Loading a module from a folder of classes, and the loader's errors.
 */
class ModuleLoaderTest {

    /**
     * Every load uses this id, and the loaded module must report its name, version and
     * architecture back from it.
     */
    private static final ModuleId ID = new ModuleId("tools", Version.valueOf("2.1"), Architecture.X86);

    @TempDir
    Path dir;

    /**
     * Calling this again within one test overwrites the manifest, so the same folder can be tried
     * with several manifests in turn.
     */
    private File module(String manifest) throws IOException {
        Files.createDirectories(dir.resolve("META-INF"));
        Files.write(dir.resolve("META-INF/MANIFEST.MF"), manifest.getBytes("UTF-8"));
        return dir.toFile();
    }

    @Test
    void loadsAFolderAndGivesTheModuleItsId() throws Exception {
        // Ring-Use-Native is written as TRUE, so the isUseNative assertion below shows the flag is
        // read without regard to case.
        File file = module("Ring-Module: " + TestModules.Tools.class.getName() + "\nRing-Use-Native: TRUE\n");
        try (IModuleInstance instance = new ModuleLoader().loadModule(ID, file)) {
            assertEquals("tools", instance.getModule().getName());
            assertEquals("2.1", instance.getModule().getVersion().toString());
            assertEquals(Architecture.X86, instance.getModule().getArchitecture());
            assertTrue(instance.isUseNative());
            assertFalse(instance.getModule().isApplicationModule());
        }
    }

    private Exception loadFails(File file) {
        try {
            // A load that unexpectedly succeeds is closed at once, before the test fails, so no
            // instance is left open.
            new ModuleLoader().loadModule(ID, file).close();
        } catch (Exception ex) {
            return ex;
        }
        return fail(file.toString());
    }

    @Test
    void refusesFilesThatAreNoModules() throws Exception {
        // A missing file, a file that is not a readable archive, and a manifest without
        // Ring-Module all fail at loading. The two manifests below that do name a Ring-Module
        // class fail later, at instantiation.
        assertTrue(loadFails(dir.resolve("none.jar").toFile()) instanceof ModuleLoadException);
        Files.write(dir.resolve("text.jar"), "text".getBytes("UTF-8"));
        Exception ex = loadFails(dir.resolve("text.jar").toFile());
        assertTrue(ex instanceof ModuleLoadException && ex.getMessage().startsWith("Cannot read module file"));
        ex = loadFails(module("Ring-Use-Native: true\n"));
        assertTrue(ex instanceof ModuleLoadException);
        assertEquals("Module file " + dir + " has no manifest attribute Ring-Module.", ex.getMessage());
        assertTrue(loadFails(module("Ring-Module: a.B\n")) instanceof ModuleInstantiationException);
        ex = loadFails(module("Ring-Module: " + TestModules.Echo.class.getName() + "\n"));
        assertTrue(ex instanceof ModuleInstantiationException);
    }
}

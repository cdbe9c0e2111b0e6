/*
 * Runs the ring launcher end to end through Launcher.run, with a Guice injector built from
 * LauncherModule in which only IOutput and ITerminator are replaced, so printed lines land in out
 * and the exit code in exitCode. System.err is swapped for a buffer during each run. Before each
 * test, createRegistries writes a commands registry and an instances registry into the temporary
 * folder and builds jars that hold only a manifest naming a TestModules class. Most checks go
 * through assertFails, which resets the captures, runs, and checks an exit code and a text
 * fragment; with code 0 it serves as a success check.
 */
package com._1c.ring.cli;

import com._1c.ring.cli.parser.step.IOutput;
import com._1c.ring.cli.parser.step.ITerminator;
import com._1c.ring.framework.registry.IEnvironment;
import com._1c.ring.framework.registry.IModuleInstance;
import com._1c.ring.framework.registry.ModuleId;
import com._1c.ring.framework.registry.ModuleLoadException;
import com._1c.ring.framework.registry.ModuleLoader;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Module;
import com.google.inject.util.Modules;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of ring, run through the launcher with the program's own classes; only the output and the terminator
 * record what they get.
 */
class LauncherTest {

    /**
     * Output lines are joined with the platform separator, so every expected text must use it too.
     */
    private static final String NL = System.lineSeparator();

    /**
     * A field with its own test method, so registry edits made by one test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Collects each line the launcher prints through IOutput; runRaw never clears it, so callers
     * clear it before a run whose output they compare.
     */
    private final List<String> out = new ArrayList<>();
    /**
     * Buffer behind the System.err that runRaw installs; warnings and error reports land here, not
     * in out.
     */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * Written only by the ITerminator binding, so it keeps its old value if terminate is not
     * called; that is why assertFails zeroes it first.
     */
    private int exitCode;

    @BeforeEach
    void createRegistries() throws IOException {
        // Entries read name@version:arch=path; the comment and the empty line must be skipped.
        // Relative paths resolve against the registry's folder, as the missing.jar message in the
        // help test shows. old has two versions, so a bare old is ambiguous, and broken points at
        // a file never created.
        Files.write(dir.resolve("ring-commands.cfg"), Arrays.asList("# modules", "tools@1.0.0:x86=tools.jar",
            "old@1.0.0:x86=tools.jar", "", "old@1.2.0:x86=tools.jar", "app@1.0.0:x86_64=" + dir.resolve("app.jar"),
            "broken@1.0.0:x86=missing.jar", "native@1.0.0:x86_64=native.jar"));
        // Instances read name=component:path; main and other differ only in component, which App's
        // "server" is checked against, and gone names a path that is never created.
        Files.write(dir.resolve("ring-instances.cfg"), Arrays.asList("main=server:.", "other=client:.",
            "gone=server:gone"));
        // native.jar reuses Tools but sets Ring-Use-Native, and its registry entry says x86_64.
        jar("tools.jar", TestModules.Tools.class, false);
        jar("app.jar", TestModules.App.class, false);
        jar("native.jar", TestModules.Tools.class, true);
    }

    /**
     * The jar holds no classes: ModuleLoader makes its own class loader the parent of each module
     * loader, so the named test class is found on the test class path.
     */
    private void jar(String name, Class<?> moduleClass, boolean useNative) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Ring-Module", moduleClass.getName());
        if (useNative) {
            manifest.getMainAttributes().putValue("Ring-Use-Native", "true");
        }
        // Closing at once writes the manifest entry and finishes a jar with no other entries.
        new JarOutputStream(Files.newOutputStream(dir.resolve(name)), manifest).close();
    }

    private String run(String... args) {
        return runWith(Modules.EMPTY_MODULE, args);
    }

    private String runWith(Module override, String... args) {
        List<String> all = new ArrayList<>();
        int i = 0;
        // Stops at the first word that is not a single-dash option; double-dash words such as
        // --instance stay with the command part.
        while (i < args.length && args[i].startsWith("-") && !args[i].startsWith("--")) {
            all.add(args[i++]);
            // -l is followed by its level; the bound check keeps a trailing -l from reading past
            // the end.
            if (all.get(all.size() - 1).equals("-l") && i < args.length) {
                all.add(args[i++]);
            }
        }
        all.addAll(Arrays.asList("--commands", dir.resolve("ring-commands.cfg").toString(),
                                 "--instances", dir.resolve("ring-instances.cfg").toString()));
        all.addAll(Arrays.asList(args).subList(i, args.length));
        return runRaw(override, all.toArray(new String[0]));
    }

    /**
     * Passes args unchanged, adding no registry options, for tests that give their own or need
     * none.
     */
    private String runRaw(Module override, String... args) {
        PrintStream stderr = System.err;
        // Warnings and error reports go to System.err rather than IOutput, so it is captured for
        // the whole run; autoflush keeps the buffer current.
        System.setErr(new PrintStream(err, true));
        try {
            // Both the capture module and the caller's override replace LauncherModule bindings,
            // so a test can swap ModuleLoader or IEnvironment for its own.
            Launcher.run(Guice.createInjector(Modules.override(new LauncherModule()).with(new AbstractModule() {
                @Override
                protected void configure() {
                    bind(IOutput.class).toInstance(new IOutput() {
                        @Override
                        public void println(CharSequence message) {
                            out.add(message.toString());
                        }
                    });
                    bind(ITerminator.class).toInstance(new ITerminator() {
                        @Override
                        public void terminate(int code) {
                            exitCode = code;
                        }
                    });
                }
            }, override)), args);
        } finally {
            // Restored even if the launcher throws, so later tests don't write into this buffer.
            System.setErr(stderr);
        }
        // Includes lines of earlier runs when out was not cleared.
        return String.join(NL, out);
    }

    private void assertFails(int code, String message, String... args) {
        out.clear();
        err.reset();
        exitCode = 0;
        // Stdout and stderr are joined, so the message may come from either; the whole text serves
        // as the assertion message.
        String output = run(args) + err;
        assertEquals(code, exitCode, output);
        assertTrue(output.contains(message), output);
    }

    @Test
    void mainHelpListsModulesSortedAndSkipsUnreadable() {
        String help = run("help");
        assertEquals(0, exitCode);
        assertTrue(help.startsWith("Syntax: ring [-l <log level>]"), help);
        assertTrue(help.endsWith("Available modules:" + NL + NL + "  app@1.0.0:x86_64 - Test tools." + NL
            + "  native@1.0.0:x86_64 - Test tools." + NL + "  old@1.2.0:x86 - Test tools." + NL
            + "  old@1.0.0:x86 - Test tools." + NL + "  tools@1.0.0:x86 - Test tools." + NL), help);
        assertTrue(err.toString().contains("Can not load module \"broken\": Module file " + dir.resolve("missing.jar")
            + " is not found."), err.toString());
        // With no arguments the launcher prints the same main help; out is cleared so only the
        // second run is compared.
        out.clear();
        assertEquals(help, run());
    }

    @Test
    void versionIsTheBuiltOne() {
        // runRaw adds no registry options, so --version is checked without them.
        assertTrue(runRaw(Modules.EMPTY_MODULE, "--version").matches("ring \\d+\\.\\d+\\.\\d+.*"), out.toString());
    }

    @Test
    void outputOptions() {
        // -x, or a DEBUG level, adds stack trace lines (a tab then "at ") to an unexpected error;
        // level names are accepted in any case.
        assertFails(-50, "\tat ", "-x", "-l", "error", "tools", "echo", "boom");
        assertFails(-50, "\tat ", "-l", "DEBUG", "tools", "echo", "boom");
        // At info level only the message is shown, which the next line checks.
        assertFails(-50, "Unexpected error: boom", "-l", "info", "tools", "echo", "boom");
        assertTrue(!err.toString().contains("\tat "), err.toString());
        assertFails(-2, "Duplicated parameter: -x.", "-x", "-l", "warn", "-x");
        assertFails(-2, "Duplicated parameter: -l.", "-l", "warn", "-l", "warn");
        assertFails(-2, "Unsupported log level \"loud\"", "-l", "loud", "tools");
        out.clear();
        // -l as the last word has no level; runRaw keeps a registry option from being taken as
        // that level.
        runRaw(Modules.EMPTY_MODULE, "-x", "-l");
        assertEquals(-2, exitCode);
    }

    @Test
    void registryOptions() {
        // The instances file named here is not created, yet a tools command still succeeds;
        // registry options may come in either order.
        runRaw(Modules.EMPTY_MODULE, "--instances", "none.cfg", "--commands", dir.resolve("ring-commands.cfg")
            .toString(), "tools", "echo", "hi");
        assertEquals(Arrays.asList("hi"), out);
        // run already supplies both registry options, so one more is a duplicate.
        assertFails(-2, "Duplicate parameter: --command.", "--commands", "a.cfg");
        assertFails(-2, "Duplicate parameter: --instances.", "--instances", "a.cfg");
        out.clear();
        runRaw(Modules.EMPTY_MODULE, "--commands");
        assertEquals(-2, exitCode);
        assertFails(-2, "Unknown parameter: --module.", "--module", "tools");
    }

    @Test
    void registryFileErrors() throws IOException {
        // Each rewrite leaves one bad entry: no architecture, then no path, then an instance with
        // no path; each fails with -50 and quotes the entry.
        Files.write(dir.resolve("ring-commands.cfg"), Arrays.asList("tools@1.0.0=tools.jar"));
        assertFails(-50, "has an invalid entry: \"tools@1.0.0\"", "help");
        Files.write(dir.resolve("ring-commands.cfg"), Arrays.asList("tools@1.0.0:x86"));
        assertFails(-50, "has an invalid entry: \"tools@1.0.0:x86\"", "help");
        Files.write(dir.resolve("ring-commands.cfg"), Arrays.asList("tools@1.0.0:x86=tools.jar"));
        Files.write(dir.resolve("ring-instances.cfg"), Arrays.asList("main=server"));
        assertFails(-50, "has an invalid entry: \"main=server\"", "tools", "echo", "hi");
        // A folder of the same name makes reading fail instead of finding a file.
        Files.delete(dir.resolve("ring-instances.cfg"));
        Files.createDirectory(dir.resolve("ring-instances.cfg"));
        assertFails(-50, "Cannot read registry file", "tools", "echo", "hi");
    }

    @Test
    void moduleChoice() {
        // A module given with no command prints its description and exits with 0.
        assertFails(0, "Description of module \"old\" (version 1.2.0 for architecture x86)", "old@1.2.0:x86");
        assertFails(-2, "Module \"tools@9.9\" is not found", "tools@9.9");
        assertFails(-2, "Module \"tools:x86_64\" is not found", "tools:x86_64");
        // old has two registered versions, so the name alone matches both and is refused.
        assertFails(-2, "multiple entries for module \"old\"", "old");
        assertFails(-2, "The version is invalid or not specified.", "old@1.x");
        assertFails(-2, "The architecture is not supported or not specified.", "old@1.0.0:arm");
        assertFails(-2, "The module name is required.", "@1.0.0");
        // A registered module whose file is missing fails at load time with -50, unlike the -2 of
        // a query with no match.
        assertFails(-50, "Cannot load module \"broken\": Module file", "broken");
    }

    @Test
    void nativeModuleArchitecture() {
        // os.arch fakes the JVM architecture; it is a global property, so finally restores it for
        // later tests.
        String arch = System.getProperty("os.arch");
        try {
            System.setProperty("os.arch", "i386");
            // i386 counts as x86, so the x86_64 native module is refused while the x86 tools
            // module still runs.
            assertFails(-2, "Can not use an x86_64 module on an x86 JVM.", "native");
            assertFails(0, "Description of module \"tools\"", "tools");
            // An unknown architecture only warns and lets the native module run; at level error
            // the warning is hidden and stderr stays empty.
            System.setProperty("os.arch", "sparc");
            assertFails(0, "Description of module \"native\"", "native");
            assertTrue(err.toString().contains("Cannot detect JVM architecture: \"sparc\"."), err.toString());
            assertFails(0, "Description of module \"native\"", "-l", "error", "native");
            assertEquals("", err.toString());
            System.setProperty("os.arch", "amd64");
            assertFails(0, "Description of module \"native\"", "native");
        } finally {
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    void moduleHelp() {
        // Module help gives the detailed description, then each command's syntax; drop shows the
        // --db-id and --table-name ids on its path, list shows none.
        String help = run("tools", "help");
        assertEquals(help, String.join(NL, out));
        assertTrue(help.startsWith("Description of module \"tools\" (version 1.0.0 for architecture x86):" + NL
            + "\tTools for the tests." + NL + NL + "List of available commands:" + NL + NL
            + "ring tools echo <words...>" + NL + "\tEchoes the words."), help);
        assertTrue(help.contains("ring tools add <a> <b>" + NL), help);
        assertTrue(help.contains("ring tools opts <params>" + NL + "\tShows its options." + NL + NL
            + "    Parameter descriptions:" + NL + "\t--flag <value>" + NL + "\t\tThe flag." + NL), help);
        assertTrue(help.contains("\t--name <value>" + NL + "\t\tRequired parameter. The name." + NL), help);
        assertTrue(help.contains("ring tools db --db-id <value> table --table-name <value> drop " + NL
            + "\tShows the subsystem ids." + NL + NL + "ID descriptions:" + NL + "\t--db-id" + NL
            + "\t\tDatabase id." + NL + "\t--table-name" + NL + "\t\tTable name." + NL), help);
        assertTrue(help.contains("ring tools db table list " + NL), help);
        out.clear();
        // App declares an application type, so its command syntax also shows --instance.
        assertTrue(run("app").contains("ring app --instance <instance name> echo <words...>"));
    }

    @Test
    void instanceChoice() {
        // main's component matches App's "server", so the instance reaches the command through its
        // context.
        assertEquals("hi @main", run("app", "--instance", "main", "echo", "hi"));
        assertFails(-2, "Component instance \"nope\" is not found in the registry.", "app", "--instance", "nope",
                    "echo", "hi");
        // gone is registered but its path doesn't exist, which gives -50 rather than a usage
        // error.
        assertFails(-50, "The component instance is invalid or does not exist", "app", "--instance", "gone",
                    "echo", "hi");
        assertFails(-2, "Expected component: \"server\", specified component: \"client\"", "app", "--instance",
                    "other", "echo", "hi");
        assertFails(-2, "Parameter --instance is not specified.", "app", "echo", "hi");
        assertFails(-2, "Parameter --instance is not set.", "app", "--instance");
    }

    @Test
    void commandPathWithSubsystemIds() {
        // Ids are keyed by subsystem name, and Ids adds "in" with the module and innermost
        // subsystem, sorted by TreeMap.
        assertEquals("{db=5, in=tools table, table=t}", run("tools", "db", "--db-id", "5", "table", "--table-name", "t", "drop"));
        assertFails(0, "{in=tools table}", "tools", "db", "table", "list");
        // drop needs each id on its path; the message names the missing parameter.
        assertFails(-2, "Subsystem ID is not defined for subsystem db, use parameter --db-id.", "tools", "db",
                    "table", "--table-name", "t", "drop");
        assertFails(-2, "Subsystem ID is not specified (parameter --db-id is not found).", "tools", "db", "--db-id");
        assertFails(-2, "Neither subsystem nor command is defined for name \"drop\".", "tools", "drop");
        assertFails(-2, "Subsystem or command is not defined.", "tools", "db", "table");
    }

    @Test
    void commandHelp() {
        String help = run("tools", "db", "--db-id", "1", "table", "--table-name", "t", "drop", "help");
        assertTrue(help.startsWith("Description of command drop of module \"tools\" (version 1.0.0 for x86 "
            + "architecture):" + NL + NL + "ring tools db --db-id <value> table --table-name <value> drop "), help);
        out.clear();
        help = run("tools", "opts", "help");
        assertTrue(help.contains("    Parameters description:" + NL + "\t--flag <value>"), help);
    }

    @Test
    void commandRun() {
        // A bare flag is true; --items and --props take words up to the next option; props split
        // at the first =, so b=x=y gives b and x=y; --upper goes through Upper.
        assertEquals("{flag=true, items=[1, 2], name=n, props={a=1, b=x=y}, upper=UP}", run("tools", "opts",
            "--flag", "--name", "n", "--items", "1", "2", "--props", "a=1", "b=x=y", "--upper", "up"));
        // Unset options keep Java defaults: false for the boolean, null for the rest.
        assertFails(0, "{flag=false, items=null, name=n, props=null, upper=null}", "tools", "opts", "--name", "n");
        assertFails(0, "{flag=true,", "tools", "opts", "--name", "n", "--flag");
        // Positions follow order, not field order: a=5, b=3 gives 5 - 3 = 2.
        assertFails(0, "2", "tools", "add", "5", "3");
        assertFails(0, "a b c", "tools", "echo", "a", "b", "c");
    }

    @Test
    void commandParameterErrors() {
        assertFails(-2, "Duplicate parameter: --name.", "tools", "opts", "--name", "a", "--name", "b");
        assertFails(-2, "Parameter --size is not supported.", "tools", "opts", "--name", "a", "--size", "1");
        assertFails(-2, "Required parameter --name is not set.", "tools", "opts", "--flag");
        // A following --flag is not taken as the value of --name, so --name counts as not set.
        assertFails(-2, "Required parameter --name is not set.", "tools", "opts", "--name", "--flag");
        assertFails(-2, "Parameter --upper does not have value.", "tools", "opts", "--name", "a", "--upper");
        assertFails(-2, "Cannot convert value \"a\" for parameter --props.", "tools", "opts", "--name", "a",
                    "--props", "a");
        assertFails(-2, "--items: \"x\" is not an integer value.", "tools", "opts", "--name", "a", "--items", "x");
        assertFails(-2, "--flag: \"yes\" is not a boolean value", "tools", "opts", "--name", "a", "--flag", "yes");
        // add needs both positions; echo needs at least one word because its array is required.
        assertFails(-2, "Not enough parameters.", "tools", "add", "5");
        assertFails(-2, "--b: \"z\" is not an integer value.", "tools", "add", "5", "z");
        assertFails(-2, "Not enough parameters.", "tools", "echo");
    }

    @Test
    void jsonOutput() {
        // Only IEnvironment is replaced: E1C_RING_JSON_OUTPUT reads TRUE and other names go to
        // SystemEnvironment.
        String json = runWith(new AbstractModule() {
            @Override
            protected void configure() {
                bind(IEnvironment.class).toInstance(new SystemEnvironment() {
                    @Override
                    public String getEnv(String name) {
                        return "E1C_RING_JSON_OUTPUT".equals(name) ? "TRUE" : super.getEnv(name);
                    }
                });
            }
        }, "tools", "opts", "--name", "n", "--props", "a=1");
        // JSON is indented; null items and upper are left out, and keys keep TreeMap order.
        assertEquals("{" + NL + "  \"flag\" : false," + NL + "  \"name\" : \"n\"," + NL + "  \"props\" : {" + NL
            + "    \"a\" : \"1\"" + NL + "  }" + NL + "}", json);
    }

    @Test
    void failuresAndExitCodes() {
        // A CommandFailedException exits with its own code 7; after its message comes the
        // suppressed exception indented two spaces, then the cause chain, each deeper cause one
        // space further in.
        assertFails(7, "cannot save" + NL + "  Reason: cleanup failed" + NL + "Reason: disk full" + NL
            + " Reason: quota", "tools", "fail");
        assertFails(-50, "Unexpected error: boom", "tools", "echo", "boom");
        assertFails(-2, "Invalid command syntax, type \"ring help\". Details: Not enough parameters.", "tools",
                    "echo");
        // Wraps the real instance so close first releases the class loader, then throws.
        Module closeFails = new AbstractModule() {
            @Override
            protected void configure() {
                bind(ModuleLoader.class).toInstance(new ModuleLoader() {
                    @Override
                    public IModuleInstance loadModule(ModuleId id, File file) throws ModuleLoadException {
                        final IModuleInstance loaded = super.loadModule(id, file);
                        return new IModuleInstance() {
                            @Override
                            public com._1c.ring.framework.definition.Module getModule() {
                                return loaded.getModule();
                            }

                            @Override
                            public com._1c.ring.framework.definition.Architecture getArchitecture() {
                                return loaded.getArchitecture();
                            }

                            @Override
                            public boolean isUseNative() {
                                return false;
                            }

                            @Override
                            public void close() throws IOException {
                                loaded.close();
                                throw new IOException("locked");
                            }
                        };
                    }
                });
            }
        };
        out.clear();
        // The command's output is kept, but the close failure sets -51 and is reported as an
        // unexpected error.
        assertEquals("hi", runWith(closeFails, "tools", "echo", "hi"));
        assertEquals(-51, exitCode);
        assertTrue(err.toString().contains("Unexpected error: locked"), err.toString());
        // runWith doesn't reset exitCode, so zeroing it proves the 7 comes from this run.
        exitCode = 0;
        runWith(closeFails, "tools", "fail");
        // The command's failure code survives the later close failure.
        assertEquals(7, exitCode);
    }
}

/*
 * Prints the launcher's general help: the invocation syntax, how to reach the other help screens,
 * the -l and -x output options, the module name syntax and the modules in the command registry.
 * Modules are sorted with ModuleIdComparator. Each is loaded through ModuleLoader only to read its
 * short description. A module whose path lookup fails is skipped with a warning, and one that
 * fails to load is logged with its stack trace and left out. The text is gathered in a
 * StringWriter and sent to IOutput in a single call.
 */
package com._1c.ring.cli.parser.step;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.ring.framework.definition.Architecture;
import com._1c.ring.framework.definition.IFrameworkLogger;
import com._1c.ring.framework.definition.Module;
import com._1c.ring.framework.registry.ICommandRegistry;
import com._1c.ring.framework.registry.IEnvironment;
import com._1c.ring.framework.registry.IModuleInstance;
import com._1c.ring.framework.registry.ModuleId;
import com._1c.ring.framework.registry.ModuleInstantiationException;
import com._1c.ring.framework.registry.ModuleLoadException;
import com._1c.ring.framework.registry.ModuleLoader;
import com._1c.ring.framework.registry.ModuleLookupException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public class PrintMainHelpStep extends Step {

    @Inject
    private IRegistryInitializer registryInitializer;
    @Inject
    private ModuleLoader moduleLoader;
    @Inject
    private IFrameworkLogger logger;
    @Inject
    private IEnvironment environment;
    @Inject
    private IOutput output;

    @Nonnull
    @Override
    protected IStep doWork(@Nonnull ExecutionContext ctx) throws ExecutionException {
        // The launcher name fills the first placeholder of each usage line, so a launcher named
        // run gives To view module help, type "run <module> help".
        String main = ctx.getLauncherName();

        StringWriter sw = new StringWriter();

        PrintWriter out = new PrintWriter(sw);

        out.println(IMessagesList.Messages.mainCommand(main));
        out.println();
        out.println(IMessagesList.Messages.helpCommand(main));
        out.println(IMessagesList.Messages.versionCommand(main));
        out.println(IMessagesList.Messages.moduleHelpCommand(main));
        out.println(IMessagesList.Messages.commandHelpCommand(main));
        out.println();

        out.println(IMessagesList.Messages.loggingOptions());
        out.println();
        out.println("  -l");
        out.print("        ");
        out.println(IMessagesList.Messages.levelParamDescription());
        out.println();
        out.println("  -x");
        out.print("        ");
        out.println(IMessagesList.Messages.stacksParamDescription());
        out.println();

        out.println(IMessagesList.Messages.moduleNameSyntaxTitle());
        out.print("  ");
        out.println(IMessagesList.Messages.moduleNameSyntax());

        out.println();
        out.println(IMessagesList.Messages.modulesListTitle());

        ICommandRegistry registry = registryInitializer.getCommandRegistry();

        for (ModuleId moduleId : listModules(registry, environment)) {

            String name = moduleId.getName();
            File path;
            try {
                // A lookup failure affects only this module: a warning is logged and the loop
                // moves on to the next id.
                path = registry.getModulePath(moduleId);
            } catch (ModuleLookupException ex) {
                logger.warn(IMessagesList.Messages.moduleConfigurationInvalid(name));
                continue;
            }

            // try-with-resources closes the loaded instance once its line is written. The println
            // before each entry starts it on a new line, and the println after the loop ends the
            // last one.
            try (IModuleInstance mi = moduleLoader.loadModule(moduleId, path)) {
                out.println();
                Module module = mi.getModule();
                out.print("  ");
                out.print(moduleId);
                String shortDesc = module.getShortDescription();
                if (!Strings.isNullOrEmpty(shortDesc)) {
                    out.print(" - ");
                    out.print(shortDesc);
                }
            } catch (IOException | ModuleLoadException | ModuleInstantiationException ex) {
                logger.error(IMessagesList.Messages.cannotLoadModule(name, ex.getMessage()));
                logger.stack(ex);
            }
        }

        out.println();
        output.println(sw.toString());

        return done();
    }

    private List<ModuleId> listModules(ICommandRegistry registry, IEnvironment env) {
        // Sorting a new ArrayList leaves the collection returned by the registry untouched.
        List<ModuleId> ids = new ArrayList<>(registry.getModules());

        Collections.sort(ids, new ModuleIdComparator(env));

        return ids;
    }

    static class ModuleIdComparator implements Comparator<ModuleId> {

        private final IEnvironment env;

        ModuleIdComparator(IEnvironment env) {
            this.env = env;
        }

        @Override
        public int compare(ModuleId m1, ModuleId m2) {

            // Null ids fail fast with IllegalArgumentException instead of a NullPointerException
            // on getName().
            Preconditions.checkArgument(m1 != null, "m1 must not be null");
            Preconditions.checkArgument(m2 != null, "m2 must not be null");

            int c = m1.getName().compareToIgnoreCase(m2.getName());

            if (c == 0) {

                //чем больше версия, тем выше
                c = -1 * m1.getVersion().compareTo(m2.getVersion());

                // Architectures are consulted only on a name and version tie, and only when the
                // two architecture references differ.
                if (c == 0 && m1.getArchitecture() != m2.getArchitecture()) {

                    Architecture current = env.getArchitecture();

                    //та архитектура выше, которая равна текущей
                    c = current.equals(m1.getArchitecture()) ? -1 :
                            current.equals(m2.getArchitecture()) ? 1 : m1.getArchitecture().compareTo(m2.getArchitecture());
                }
            }

            return normalize(c);
        }

        /**
         * Callers see only the sign, so the result is always -1, 0 or 1 whatever the underlying
         * compareTo returned.
         */
        private int normalize(int v) {
            return Integer.signum(v);
        }
    }

    @Localizable
    interface IMessagesList {

        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Syntax: {0} [-l <log level>] [-x] <module> [--instance <instance name>] [subsystem [subsystem_id]...] <command> [params...]")
        String mainCommand(String launcherName);

        @DefaultString("To view this help, type \"{0}\" or \"{0} help\".")
        String helpCommand(String launcherName);

        @DefaultString("To view the program version, type \"{0} --version\".")
        String versionCommand(String launcherName);

        @DefaultString("To view module help, type \"{0} <module> help\".")
        String moduleHelpCommand(String launcherName);

        @DefaultString("To view command help, type \"{0} <module> [subsystem [subsystem_id]...] <command> help\".")
        String commandHelpCommand(String launcherName);

        @DefaultString("Output options:")
        String loggingOptions();

        @DefaultString("Log level. Defines the amount of data displayed during the command execution. Available values: trace, debug, info, warn, and error.")
        String levelParamDescription();

        @DefaultString("Display additional debug information.")
        String stacksParamDescription();

        @DefaultString("<module> parameter syntax:")
        String moduleNameSyntaxTitle();

        @DefaultString("The <module> parameter must include a module version and/or architecture if the command registry contains multiple entries for a single module name. "
                + "This is possible if multiple component versions are installed on the server. If a single module with the specified name is installed, "
                + "you can skip the version and architecture. Syntax: <module>[@<version>][:<architecture>]. "
                + "Examples: worker@1.0.0:x86, manager@2.3.4, manager:x86_64, manager.")
        String moduleNameSyntax();

        @DefaultString("Available modules:")
        String modulesListTitle();

        @DefaultString("Configuration error in module \"{0}\". Skipping the module.")
        String moduleConfigurationInvalid(String moduleName);

        @DefaultString("Can not load module \"{0}\": {1}")
        String cannotLoadModule(String moduleName, String reason);
    }
}

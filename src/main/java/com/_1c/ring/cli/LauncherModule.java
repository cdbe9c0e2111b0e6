/*
 * Binds the output to standard output and termination to System.exit. It also binds the logger,
 * environment and registry initializer to their classes as singletons, so every request made
 * through one injector gets the same objects.
 */
package com._1c.ring.cli;

import com._1c.ring.cli.parser.step.IOutput;
import com._1c.ring.cli.parser.step.IRegistryInitializer;
import com._1c.ring.cli.parser.step.ITerminator;
import com._1c.ring.framework.definition.IFrameworkLogger;
import com._1c.ring.framework.registry.IEnvironment;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/**
 * Binds the program's own implementations of the services that the steps use, one instance of each per run.
 */
public class LauncherModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(IOutput.class).toInstance(new IOutput() {
            @Override
            public void println(CharSequence message) {
                System.out.println(message);
            }
        });
        bind(ITerminator.class).toInstance(new ITerminator() {
            @Override
            public void terminate(int code) {
                // This ends the whole JVM with the given exit code.
                System.exit(code);
            }
        });
        bind(IFrameworkLogger.class).to(ConsoleLogger.class).in(Scopes.SINGLETON);
        bind(IEnvironment.class).to(SystemEnvironment.class).in(Scopes.SINGLETON);
        // The singleton scope matters because FileRegistryInitializer keeps the file names set
        // through its setters and the registries it has read. A fresh instance on each injection
        // would drop both.
        bind(IRegistryInitializer.class).to(FileRegistryInitializer.class).in(Scopes.SINGLETON);
    }
}

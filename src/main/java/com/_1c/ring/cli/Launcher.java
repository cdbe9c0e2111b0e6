package com._1c.ring.cli;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.ring.cli.parser.step.ExecutionContext;
import com._1c.ring.cli.parser.step.IOutput;
import com._1c.ring.cli.parser.step.ParseLoggerParamsStep;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * The start of ring: creates the program's classes and runs the first step of the command line parser.
 */
public final class Launcher {

    static final String LAUNCHER_NAME = "ring";

    private Launcher() {
    }

    /**
     * Runs ring.
     * @param args the command line
     */
    public static void main(String[] args) {
        run(Guice.createInjector(new LauncherModule()), args);
    }

    /**
     * Runs ring with the program's classes from an injector.
     * @param injector the injector, made from {@link LauncherModule}
     * @param args the command line
     */
    static void run(@Nonnull Injector injector, String[] args) {
        if (args.length == 1 && "--version".equals(args[0].trim())) {
            injector.getInstance(IOutput.class).println(IMessagesList.Messages.version(LAUNCHER_NAME, readVersion()));
            return;
        }
        new ParseLoggerParamsStep().execute(new ExecutionContext(injector, LAUNCHER_NAME, args));
    }

    private static String readVersion() {
        Properties properties = new Properties();
        try (InputStream in = Launcher.class.getResourceAsStream("version.properties")) {
            properties.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return properties.getProperty("version");
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("{0} {1}")
        String version(String launcherName, String version);
    }
}

/*
 * Defines the modules and commands that LauncherTest registers through manifest-only jars: Tools
 * with four commands and a db then table subsystem path, App as Tools with an application type,
 * and commands whose results expose parsing, conversion, injection and failure handling. Results
 * are put in TreeMaps so printed maps and JSON come out in a fixed order.
 */
package com._1c.ring.cli;

import com._1c.ring.framework.definition.ArrayParam;
import com._1c.ring.framework.definition.Command;
import com._1c.ring.framework.definition.CommandContext;
import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.Converter;
import com._1c.ring.framework.definition.IParameterConverter;
import com._1c.ring.framework.definition.Module;
import com._1c.ring.framework.definition.NamedParam;
import com._1c.ring.framework.definition.PositionalParam;
import com._1c.ring.framework.definition.SubSystem;
import com._1c.ring.framework.registry.IModuleInstance;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Modules and commands that the tests register and run.
 */
public class TestModules {

    public static class Tools extends Module {
        public Tools() {
            addCommand("echo", Echo.class);
            addCommand("add", Add.class);
            addCommand("opts", Opts.class);
            addCommand("fail", Fail.class);
            // Each subsystem gets an id parameter and its description; db-id and table-name become
            // the --db-id and --table-name options on the command path.
            SubSystem db = new SubSystem("db", "db-id", "Database id.");
            SubSystem table = new SubSystem("table", "table-name", "Table name.");
            // drop is added with true and list with false; the tests show drop needs both ids
            // while list runs with none.
            table.addCommand("drop", Ids.class, true);
            table.addCommand("list", Ids.class, false);
            db.addSubSystem(table);
            addSubSystem(db);
        }

        @Override
        public String getShortDescription() {
            return "Test tools.";
        }

        @Override
        public String getDetailedDescription() {
            return "Tools for the tests.";
        }
    }

    public static class App extends Tools {
        @Override
        public String getApplicationType() {
            return "server";
        }
    }

    public static class Echo extends Command<String> {
        @ArrayParam(helpAlias = "words", required = true)
        private String[] words;

        @Override
        public String execute(@Nonnull CommandContext context) {
            // "boom" raises an unexpected exception for the launcher's -50 path; words is not
            // empty here because the array is required.
            if (words[0].equals("boom")) {
                throw new IllegalStateException("boom");
            }
            // The instance is null when none was chosen, so only App runs append " @name".
            String instance = context.getInstance() == null ? "" : " @" + context.getInstance().getName();
            return String.join(" ", words) + instance;
        }

        @Override
        public String getDescription() {
            return "Echoes the words.";
        }
    }

    public static class Add extends Command<Long> {
        /**
         * Declared before a but order 1 puts it second: add 5 3 gives a=5, b=3 and 5 - 3 = 2,
         * computed as long.
         */
        @PositionalParam(order = 1, helpAlias = "b")
        private long b;
        @PositionalParam(order = 0, helpAlias = "a")
        private int a;

        @Override
        public Long execute(@Nonnull CommandContext context) {
            return a - b;
        }

        @Override
        public String getDescription() {
            return "Subtracts b from a.";
        }
    }

    public static class Opts extends Command<Map<String, Object>> {
        @NamedParam(name = "name", required = true)
        private String name;
        @NamedParam(name = "flag")
        private boolean flag;
        @NamedParam(name = "items")
        private int[] items;
        @NamedParam(name = "props")
        private Map<String, String> props;
        @NamedParam(name = "upper")
        @Converter(Upper.class)
        private String upper;

        @Override
        public Map<String, Object> execute(@Nonnull CommandContext context) {
            // TreeMap keeps keys sorted so printed maps and JSON have a fixed order; null values
            // stay in the map.
            Map<String, Object> result = new TreeMap<>();
            result.put("name", name);
            result.put("flag", flag);
            result.put("items", items == null ? null : Arrays.toString(items));
            // Copied into a TreeMap so props print sorted, whatever map the parser filled.
            result.put("props", props == null ? null : new TreeMap<>(props));
            result.put("upper", upper);
            return result;
        }

        @Override
        public String getDescription() {
            return "Shows its options.";
        }

        @Override
        public String getParameterDescription(String name) {
            // Used for every named option, giving texts such as "The flag.".
            return "The " + name + ".";
        }
    }

    public static class Upper implements IParameterConverter<String> {
        @Override
        public String convert(String value) {
            return value.toUpperCase();
        }
    }

    public static class Fail extends Command<Void> {
        @Override
        public Void execute(@Nonnull CommandContext context) throws CommandFailedException {
            // Builds a two-level cause chain plus one suppressed exception and exit code 7, all of
            // which the launcher reports.
            IOException cause = new IOException("disk full", new IOException("quota"));
            CommandFailedException ex = new CommandFailedException("cannot save", 7, cause);
            ex.addSuppressed(new IOException("cleanup failed"));
            throw ex;
        }

        @Override
        public String getDescription() {
            return "Fails.";
        }
    }

    public static class Ids extends Command<Map<String, String>> {
        /**
         * Filled by injection: the innermost subsystem of the command's path, table for both Ids
         * commands, and the loaded module instance.
         */
        @Inject
        private SubSystem subSystem;
        @Inject
        private IModuleInstance moduleInstance;

        @Override
        public Map<String, String> execute(@Nonnull CommandContext context) {
            // Starts from the ids given on the path, keyed by subsystem name, e.g. {db=5, table=t}
            // for drop.
            Map<String, String> result = new TreeMap<>(context.getSubSystemIds());
            result.put("in", moduleInstance.getModule().getName() + " " + subSystem.getName());
            return result;
        }

        @Override
        public String getDescription() {
            return "Shows the subsystem ids.";
        }
    }
}

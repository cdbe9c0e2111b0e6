/*
 * Builds the help text for the current module: a title with the module's name, version and
 * architecture, its detailed description, a usage block for each module command, and then the
 * commands of each subsystem, walked depth-first. All text goes into a PrintWriter over a
 * StringWriter and reaches the injected output in one println. Each usage line is the launcher
 * name, the module name, an optional --instance placeholder, the subsystem path, the command name
 * and an argument summary. Each command class is instantiated only to read its descriptions.
 * Parameter help uses the first non-empty kind among named, positional and array parameters.
 */
package com._1c.ring.cli.parser.step;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.ring.framework.definition.Architecture;
import com._1c.ring.framework.definition.ArrayParam;
import com._1c.ring.framework.definition.Command;
import com._1c.ring.framework.definition.Module;
import com._1c.ring.framework.definition.NamedParam;
import com._1c.ring.framework.definition.PositionalParam;
import com._1c.ring.framework.definition.SubSystem;
import com._1c.ring.framework.definition.Version;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Step that build help for module and its commands.
 */
public class PrintModuleHelpStep extends Step {
    /**
     * Set by the injector in Step.execute before doWork runs, so it is null only before execution.
     */
    @Inject
    private IOutput output;

    @Nonnull
    @Override
    protected IStep doWork(@Nonnull final ExecutionContext ctx) throws ExecutionException {
        // A PrintWriter built on a Writer adds no buffer of its own, so sw holds all printed text
        // by the time toString is called, with no flush needed.
        final StringWriter sw = new StringWriter();
        final PrintWriter out = new PrintWriter(sw);
        printModuleHelp(ctx, out);
        output.println(sw.toString());
        // Help is terminal: done() ends the step chain with a LastStep.
        return done();
    }
    
    /**
     * Output order is the title, the indented description, the command list header, the module's
     * own commands, then each subsystem in getSubSystems() iteration order.
     */
    public void printModuleHelp(final ExecutionContext ctx, final PrintWriter out) {
        final Module module = ctx.getModule();

        final String name = module.getName();
        out.println(IMessagesList.Messages.moduleTitle(name, module.getVersion(), module.getArchitecture()));
        out.print("\t");
        out.println(module.getDetailedDescription());
        out.println();

        out.println(IMessagesList.Messages.commandsListTitle());
        // The header is always printed; the blank line and the blocks appear only when the module
        // has commands of its own.
        if (!ctx.getModule().getCommands().isEmpty()) {
            out.println();
            printModuleCommandsHelp(ctx, out);
        }
        out.println();

        // Each call prints that subsystem's commands and then recurses into its children.
        for (SubSystem sub : module.getSubSystems().values())
            printSubSystemHelp(ctx, sub, out);
    }

    private void printModuleCommandsHelp(final ExecutionContext ctx, final PrintWriter out) {
        final Module module = ctx.getModule();
        for (Map.Entry<String, Class<? extends Command<?>>> e : module.getCommands().entrySet()) {
            final String commandName = e.getKey();
            final Class<? extends Command<?>> commandClass = e.getValue();

            // A fresh instance is needed because getDescription and getParameterDescription are
            // instance methods; a class that cannot be instantiated aborts the whole help with
            // SystemException.
            final Command<?> cmd = createCommand(commandClass);

            out.print(ctx.getLauncherName());
            out.print(" ");
            out.print(module.getName());

            // The --instance placeholder is shown only when needInstanceParam is true for this
            // class in this module, the same test VerifyInstanceIdStep uses to require the
            // parameter.
            if (Command.needInstanceParam(commandClass, module)) {
                out.print(" ");
                out.print("--instance ");
                out.print("<");
                out.print(IMessagesList.Messages.instanceNamePlaceholder());
                out.print(">");
            }

            out.print(" ");
            out.print(commandName);
            out.print(" ");
            out.println(getCommandArgumentsLine(commandClass));

            out.print("\t");
            out.println(cmd.getDescription());

            final String paramsDescr = getCommandParametersDescription(cmd);
            // The description is empty when the command has no named, positional or array
            // parameter, and then neither the blank line nor the block is printed.
            if (!Strings.isNullOrEmpty(paramsDescr)) {
                out.println();
                out.println(getCommandParametersDescription(cmd));
            }
            // Two blank lines after each block separate it from the next command.
            out.println();
            out.println();
        }
    }

    private void printSubSystemHelp(final ExecutionContext ctx, final SubSystem system, final PrintWriter out) {
        final Module module = ctx.getModule();
        for (Map.Entry<String, Class<? extends Command<?>>> e : system.getCommands().entrySet()) {
            final String commandName = e.getKey();
            final Class<? extends Command<?>> commandClass = e.getValue();
            // needId controls two things: whether id placeholders appear in the subsystem path,
            // and whether the ID descriptions block follows the description.
            final boolean needId = system.needId(commandName);

            final Command<?> cmd = createCommand(commandClass);

            out.print(ctx.getLauncherName());
            out.print(" ");
            out.print(module.getName());

            if (Command.needInstanceParam(commandClass, module)) {
                out.print(" ");
                out.print("--instance ");
                out.print("<");
                out.print(IMessagesList.Messages.instanceNamePlaceholder());
                out.print(">");
            }

            out.print(" ");
            out.print(getFullSubSystemPath(needId, system));
            out.print(" ");
            out.print(commandName);
            out.print(" ");
            out.println(getCommandArgumentsLine(commandClass));

            out.print("\t");
            out.println(cmd.getDescription());

            // Lists the --id parameter and its description for each subsystem returned by
            // getIdDependentSystems, the same list VerifySubSystemIdsStep checks when the command
            // runs.
            if (needId) 
                printSubSystemIdsDescription(system, out);

            final String paramsDescr = getCommandParametersDescription(cmd);
            if (!Strings.isNullOrEmpty(paramsDescr)) {
                out.println();
                out.println(getCommandParametersDescription(cmd));
            }
            out.println();
            out.println();
        }

        // Recursion is depth-first: this subsystem's commands come first, then each child's, then
        // the grandchildren's.
        for (SubSystem child : system.getSubSystems().values())
            printSubSystemHelp(ctx, child, out);
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor; its two checked failures are
     * wrapped in SystemException with the class in the message.
     */
    private Command<?> createCommand(final Class<? extends Command<?>> commandClass) {
        try {
            return commandClass.newInstance();
        }
        catch (InstantiationException | IllegalAccessException ex) {
            final String msg = IMessagesList.Messages.cantCreateCommand(commandClass);
            throw new SystemException(msg, ex);
        }
    }

    private void printSubSystemIdsDescription(final SubSystem sub, final PrintWriter out) {
        List<SubSystem> path = sub.getIdDependentSystems();
        out.println();
        out.println(IMessagesList.Messages.idParamsDescription());
        for (SubSystem s : path) {
            out.print("\t");
            out.println(hyp2(s.getIdParam()));
            out.print("\t\t");
            out.println(s.getIdParamDescription());
        }
    }

    /**
     * Builds the path from the outermost ancestor down to this subsystem. For example, with needId
     * true, B (id param idB) under A (idA) under root (no id param) gives "B --idB <value>", then
     * "A --idA <value> B --idB <value>", then "root A --idA <value> B --idB <value>". With needId
     * false, only the names appear. A subsystem whose id param is null gets no placeholder.
     */
    private String getFullSubSystemPath(boolean needId, final SubSystem system) {
        final StringBuilder sb = new StringBuilder(system.getName());
        final String idParam = system.getIdParam();
        if (needId && idParam != null)
            sb.append(" ").append(hyp2(idParam)).append(" <").append(IMessagesList.Messages.valuePlaceholder()).append(">");
        for (SubSystem parent = system.getParent(); parent != null; parent = parent.getParent()) {
            final StringBuilder ss = new StringBuilder(parent.getName());
            ss.append(" ");
            final String parentIdParam = parent.getIdParam();
            if (needId && parentIdParam != null)
                ss.append(hyp2(parentIdParam)).append(" <").append(IMessagesList.Messages.valuePlaceholder()).append("> ");
            // Each parent is prepended, so the farthest ancestor ends up first.
            sb.insert(0, ss.toString());
        }
        return sb.toString();
    }

    /**
     * Returns "" when the command has no parameters. Otherwise it returns an indented header
     * followed by entries, each a tab-indented name line and a double-tab description line.
     * Entries are joined by the platform line separator with none after the last, because the
     * caller adds the final newline with println.
     */
    private String getCommandParametersDescription(final Command<?> command) {
        final StringBuilder sb = new StringBuilder();
        final String sep = getLineSeparator();
        // getClass() is typed as Class<?>, so the cast is unchecked; any Command instance's class
        // fits it.
        final Class<? extends Command<?>> commandClass = (Class<? extends Command<?>>)command.getClass();

        // Copying into a TreeMap lists named parameters alphabetically, whatever order
        // getNamedParams returns them in.
        final Map<String, Field> namedParams = new TreeMap<>(Command.getNamedParams(commandClass));
        if (!namedParams.isEmpty()) {
            sb.append("    ").append(IMessagesList.Messages.parametersDescription()).append(sep);
            int i = 0;
            for (Map.Entry<String, Field> e : namedParams.entrySet()) {
                if (i > 0)
                    sb.append(sep);
                final String paramName = e.getKey();
                final NamedParam named = e.getValue().getAnnotation(NamedParam.class);
                sb.append("\t").append(hyp2(paramName)).append(" ").append("<").append(IMessagesList.Messages.valuePlaceholder()).append(">");
                sb.append(sep).append("\t\t");
                // Only named parameters can carry the required marker; positional and array
                // entries never show it.
                if (named.required())
                    sb.append(IMessagesList.Messages.requiredParam()).append(" ");
                sb.append(command.getParameterDescription(paramName));
                i++;
            }
        } else {
            final List<Field> positionalParams = Command.getPositionalParams(commandClass);
            if (!positionalParams.isEmpty()) {
                sb.append("    ").append(IMessagesList.Messages.parametersDescription()).append(sep);
                int i = 0;
                for (Field f : positionalParams) {
                    if (i > 0)
                        sb.append(sep);
                    final PositionalParam p = f.getAnnotation(PositionalParam.class);
                    // The helpAlias is both the displayed name and the key used to look up the
                    // description.
                    final String paramName = p.helpAlias();
                    sb.append("\t").append(paramName);
                    sb.append(sep).append("\t\t").append(command.getParameterDescription(paramName));
                    i++;
                }
            } else {
                final Field arrayField = Command.getParamsArrayField(commandClass);
                if (arrayField != null) {
                    sb.append("    ").append(IMessagesList.Messages.parametersDescription()).append(sep);
                    final ArrayParam pa = arrayField.getAnnotation(ArrayParam.class);
                    final String paramName = pa.helpAlias();
                    sb.append("\t").append(paramName);
                    sb.append(sep).append("\t\t").append(command.getParameterDescription(paramName));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Summarises arguments for the usage line. Named parameters collapse to "<params>". Positional
     * aliases src and dst give "<src> <dst>". An array alias files gives "<files...>" when
     * required or "[files...]" when optional. With no parameters the result is "".
     */
    private String getCommandArgumentsLine(final Class<? extends Command<?>> commandClass) {
        final StringBuilder sb = new StringBuilder();
        final Map<String, Field> namedParams = Command.getNamedParams(commandClass);
        if (!namedParams.isEmpty()) {
            sb.append("<").append(IMessagesList.Messages.paramsPlaceholder()).append(">");
        } else {
            final List<Field> positionalParams = Command.getPositionalParams(commandClass);
            if (!positionalParams.isEmpty()) {
                int i = 0;
                for (Field f : positionalParams) {
                    if (i > 0)
                        sb.append(" ");
                    final PositionalParam p = f.getAnnotation(PositionalParam.class);
                    sb.append("<").append(p.helpAlias()).append(">");
                    i++;
                }
            } else {
                final Field arrayField = Command.getParamsArrayField(commandClass);
                if (arrayField != null) {
                    final ArrayParam pa = arrayField.getAnnotation(ArrayParam.class);
                    final String left = pa.required() ? "<" : "[";
                    final String right = pa.required() ? ">" : "]";
                    sb.append(left).append(pa.helpAlias()).append("...").append(right);
                }
            }
        }
        return sb.toString();
    }

    @SuppressWarnings({"findbugs:DP_DO_INSIDE_DO_PRIVILEGED"})
    private String getLineSeparator() {
        // The property is read inside a privileged action, so under a security manager the check
        // uses this class's permissions rather than those of its callers.
        return AccessController.doPrivileged(new GetProperty("line.separator"));
    }

    /**
     * Privileged action that reads one system property; its constructor rejects a null or empty
     * name with IllegalArgumentException.
     */
    private static class GetProperty implements PrivilegedAction<String> {
        private final String name;

        private GetProperty(final String name) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
            this.name = name;
        }

        @Override
        public String run() {
            return System.getProperty(name);
        }
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("params")
        String paramsPlaceholder();

        @DefaultString("Required parameter.")
        String requiredParam();

        @DefaultString("value")
        String valuePlaceholder();

        @DefaultString("Parameter descriptions:")
        String parametersDescription();

        @DefaultString("ID descriptions:")
        String idParamsDescription();

        @DefaultString("instance name")
        String instanceNamePlaceholder();

        @DefaultString("Description of module \"{0}\" (version {1} for architecture {2}):")
        String moduleTitle(String moduleName, Version version, Architecture architecture);

        @DefaultString("Cannot create command: {0}.")
        String cantCreateCommand(Class<?> commandClass);

        @DefaultString("List of available commands:")
        String commandsListTitle();
    }

}

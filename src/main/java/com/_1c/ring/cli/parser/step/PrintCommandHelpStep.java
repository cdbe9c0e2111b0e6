/*
 * Renders the help for one command: a title with the module's name, version and architecture, the
 * full invocation syntax, the command description and a description of its parameters. doWork
 * writes everything into a StringWriter and passes the whole text to the injected IOutput in one
 * println, then ends the chain with done(). The syntax line and the parameter block both come from
 * the reflective parameter lookups on Command. Both pick only one kind of parameter, in the same
 * priority: named, then positional, then the array field. The container decides whether a
 * subsystem path is printed.
 */
package com._1c.ring.cli.parser.step;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.ring.framework.definition.Architecture;
import com._1c.ring.framework.definition.ArrayParam;
import com._1c.ring.framework.definition.Command;
import com._1c.ring.framework.definition.ICommandsContainer;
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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public class PrintCommandHelpStep extends Step {

    @Inject
    private IOutput output;

    private Command<?> cmd;
    private String commandName;
    private ICommandsContainer container;

    /**
     * cmd and commandName are checked at once with IllegalArgumentException, but container is not
     * checked. A null container fails the instanceof test in printCommandHelp, so no subsystem
     * path is printed.
     */
    public PrintCommandHelpStep(@Nonnull Command<?> cmd, @Nonnull String commandName,
                                @Nonnull ICommandsContainer container) {
        Preconditions.checkArgument(cmd != null, "cmd must not be null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(commandName), "commandName must not be null or empty");

        this.cmd = cmd;
        this.commandName = commandName;
        this.container = container;
    }

    @Nonnull
    @Override
    protected IStep doWork(@Nonnull ExecutionContext ctx) throws ExecutionException {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);

        printCommandHelp(ctx, out);

        output.println(sw.toString());
        return done();

    }

    @SuppressWarnings("unchecked")
    private void printCommandHelp(ExecutionContext ctx, PrintWriter out) {
        Module module = ctx.getModule();
        // The runtime class of cmd, not its declared type, drives the parameter reflection and the
        // instance check.
        Class<? extends Command<?>> commandClass = (Class<? extends Command<?>>) cmd.getClass();

        out.println(IMessagesList.Messages.commandTitle(commandName, module.getName(), module.getVersion(), module.getArchitecture()));
        out.println();

        //Выводим заголовок команды, которая вызовет Command. Т.е. "ring module [--instance ...] subsystem [extraId] cmd params".

        //Сначала главный launcher-файл
        out.print(ctx.getLauncherName());
        out.print(" ");

        //Имя модуля
        out.print(module.getName());

        // The --instance <instance name> part appears only when Command.needInstanceParam says
        // this command class needs it in this module.
        if (Command.needInstanceParam(commandClass, module)) {
            out.print(" ");
            out.print("--instance ");
            out.print("<");
            out.print(IMessagesList.Messages.instanceNamePlaceholder());
            out.print(">");
        }

        if (container instanceof SubSystem) {
            SubSystem system = (SubSystem) container;

            // needId is asked of the subsystem for this command name, and getFullSubSystemPath
            // applies the same flag to every parent as well.
            boolean needId = system.needId(commandName);

            out.print(" ");
            out.print(getFullSubSystemPath(needId, system));
        }

        out.print(" ");

        //Имя команды
        out.print(commandName);

        out.print(" ");

        out.println(getCommandArgumentsLine(commandClass));

        out.print("\t");
        out.println(cmd.getDescription());

        String paramsDescr = getCommandParametersDescription(cmd);

        // An empty string means the command declares no parameters of any kind, and then the blank
        // line and the block are skipped.
        if (!Strings.isNullOrEmpty(paramsDescr)) {
            out.println();
            out.println(getCommandParametersDescription(cmd));
        }

        out.println();
    }

    /**
     * Builds the subsystem part of the syntax from the innermost subsystem outwards and prepends
     * each parent, so the result reads from the root down. For example, take a parent P without an
     * id parameter and a child S whose id parameter is x, with needId true. This gives "P S ",
     * then hyp2("x"), then " <value>". The placeholder for the subsystem's own id comes from
     * PrintModuleHelpStep's message list; those for parents come from this class's list.
     */
    private String getFullSubSystemPath(boolean needId, SubSystem system) {
        StringBuilder sb = new StringBuilder(system.getName());

        String idParam = system.getIdParam();

        if (needId && idParam != null) {
            sb.append(" ").append(hyp2(idParam)).append(" <").append(PrintModuleHelpStep.IMessagesList.Messages.valuePlaceholder()).append(">");
        }

        SubSystem parent = system.getParent();
        while (parent != null) {
            StringBuilder ss = new StringBuilder(parent.getName()).append(" ");

            String parentIdParam = parent.getIdParam();

            if (needId && parentIdParam != null) {
                ss.append(hyp2(parentIdParam)).append(" <").append(IMessagesList.Messages.valuePlaceholder()).append("> ");
            }

            // Each parent segment ends with a space, so inserting it at index 0 keeps it separated
            // from the name that follows.
            sb.insert(0, ss.toString());
            parent = parent.getParent();
        }
        return sb.toString();
    }


    @SuppressWarnings("unchecked")
    private String getCommandParametersDescription(Command<?> command) {

        StringBuilder sb = new StringBuilder();

        String sep = System.lineSeparator();

        Class<? extends Command<?>> commandClass = (Class<? extends Command<?>>) command.getClass();

        Map<String, Field> namedParams = new TreeMap<>(Command.getNamedParams(commandClass));

        if (!namedParams.isEmpty()) {
            sb.append("    ").append(IMessagesList.Messages.parametersDescription()).append(sep);

            int i = 0;
            for (Map.Entry<String, Field> e : namedParams.entrySet()) {
                if (i > 0) {
                    sb.append(sep);
                }

                String paramName = e.getKey();
                NamedParam named = e.getValue().getAnnotation(NamedParam.class);

                sb.append("\t").append(hyp2(paramName)).append(" ").append("<")
                        .append(IMessagesList.Messages.valuePlaceholder()).append(">");
                sb.append(sep).append("\t\t");

                // A required named parameter gets the required-parameter text and a space before
                // its description.
                if (named.required()) {
                    sb.append(IMessagesList.Messages.requiredParam()).append(" ");
                }
                sb.append(command.getParameterDescription(paramName));

                i++;
            }

            return sb.toString();
        }

        List<Field> positionalParams = Command.getPositionalParams(commandClass);

        if (!positionalParams.isEmpty()) {
            sb.append("    ").append(IMessagesList.Messages.parametersDescription()).append(sep);

            int i = 0;

            for (Field f : positionalParams) {
                if (i > 0) {
                    sb.append(sep);
                }

                PositionalParam p = f.getAnnotation(PositionalParam.class);

                // Positional and array parameters are shown under their helpAlias. The same alias
                // is the key passed to getParameterDescription.
                String paramName = p.helpAlias();

                sb.append("\t").append(paramName);
                sb.append(sep).append("\t\t").append(command.getParameterDescription(paramName));
                i++;
            }
            return sb.toString();
        }

        Field arrayField = Command.getParamsArrayField(commandClass);

        if (arrayField != null) {
            sb.append("    ").append(IMessagesList.Messages.parametersDescription()).append(sep);

            ArrayParam pa = arrayField.getAnnotation(ArrayParam.class);
            String paramName = pa.helpAlias();

            sb.append("\t").append(paramName);
            sb.append(sep).append("\t\t").append(command.getParameterDescription(paramName));
        }

        return sb.toString();
    }

    /**
     * Produces the argument part of the syntax line with the same priority as the description
     * block. Any named parameter collapses the whole part to "<params>". Positional parameters
     * become "<a> <b>" in declaration order. The array field becomes "<alias...>" when required
     * and "[alias...]" when optional, so an optional array with helpAlias files gives
     * "[files...]". A command with no parameters gets an empty string.
     */
    private String getCommandArgumentsLine(Class<? extends Command<?>> commandClass) {

        StringBuilder sb = new StringBuilder();

        Map<String, Field> namedParams = Command.getNamedParams(commandClass);

        if (!namedParams.isEmpty()) {
            sb.append("<").append(IMessagesList.Messages.paramsPlaceholder()).append(">");
            return sb.toString();
        }

        List<Field> positionalParams = Command.getPositionalParams(commandClass);

        if (!positionalParams.isEmpty()) {

            int i = 0;

            for (Field f : positionalParams) {
                if (i > 0) {
                    sb.append(" ");
                }

                PositionalParam p = f.getAnnotation(PositionalParam.class);

                sb.append("<").append(p.helpAlias()).append(">");

                i++;
            }

            return sb.toString();
        }

        Field arrayField = Command.getParamsArrayField(commandClass);

        if (arrayField != null) {
            ArrayParam pa = arrayField.getAnnotation(ArrayParam.class);
            String left = pa.required() ? "<" : "[";
            String right = pa.required() ? ">" : "]";

            sb.append(left).append(pa.helpAlias()).append("...").append(right);

            return sb.toString();
        }

        return sb.toString();
    }

    /**
     * Message texts obtained through LocalizableFactory; each default string uses the method
     * arguments as its numbered placeholders.
     */
    @Localizable
    interface IMessagesList {

        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("params")
        String paramsPlaceholder();

        @DefaultString("Required parameter.")
        String requiredParam();

        @DefaultString("value")
        String valuePlaceholder();

        @DefaultString("Parameters description:")
        String parametersDescription();

        @DefaultString("instance name")
        String instanceNamePlaceholder();

        @DefaultString("Description of command {0} of module \"{1}\" (version {2} for {3} architecture):")
        String commandTitle(String commandName, String moduleName, Version version, Architecture architecture);
    }
}

/*
 * Walks the arguments from the module down through nested subsystems until a token names a
 * command, then passes that command class and its direct container to VerifySubSystemIdsStep. At
 * each level a token is looked up as a command first and only then as a subsystem, so a command
 * hides a subsystem with the same name. After entering a subsystem that declares an id parameter,
 * an optional id switch and its value are read and stored in the command context under the
 * subsystem's name.
 */
package com._1c.ring.cli.parser.step;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.ring.framework.definition.Command;
import com._1c.ring.framework.definition.ICommandsContainer;
import com._1c.ring.framework.definition.SubSystem;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;

/**
 * Шаг для разбора имени команды.
 * <p>
 * Имя команды может парситься рекурсивно (если в имени используются подсистемы).
 * Например, имя команды "1c platform service start",
 * где platform - подсистема,
 * service - подчиненная подсистема,
 * start - команда.
 * </p>
 * <p>
 * После выполнения данного шага будет выполнен шаг {@link VerifySubSystemIdsStep}.
 * </p>
 */
public class ParseCommandPathStep extends Step {

    @Nonnull
    @Override
    protected IStep doWork(@Nonnull ExecutionContext ctx) throws ExecutionException {
        ICommandsContainer cc = ctx.getModule();
        return invokeCommandsContainer(ctx, cc);
    }

    /**
     * Recursion depth equals the number of subsystem names in the path; running out of arguments
     * at any level is an error.
     */
    private IStep invokeCommandsContainer(ExecutionContext ctx, ICommandsContainer cc) {
        if (!ctx.hasNext()) {
            throw new BadCommandException(IMessagesList.Messages.notDefined());
        }
        String param = ctx.next();
        Class<? extends Command<?>> commandClass = cc.getCommand(param);
        if (commandClass != null) {
            return new VerifySubSystemIdsStep(cc, param, commandClass);
        } else {
            SubSystem system = cc.getSubSystem(param);
            if (system == null) {
                throw new BadCommandException(IMessagesList.Messages.notDefinedForName(param));
            } else {
                parseSubSystemIdentity(ctx, system);
                return invokeCommandsContainer(ctx, system);
            }
        }
    }

    private void parseSubSystemIdentity(ExecutionContext ctx, SubSystem sub) {
        // Subsystems without an id parameter, or with no arguments left, skip the id lookup
        // entirely.
        if (Strings.isNullOrEmpty(sub.getIdParam()) || !ctx.hasNext()) {
            return;
        }
        String param = ctx.next();
        if (paramIs(param, sub.getIdParam())) {
            if (!ctx.hasNext()) {
                throw new BadCommandException(IMessagesList.Messages.subsystemIdIsNotSet(param));
            }
            String value = ctx.next();
            // Keyed by subsystem name, so each subsystem on the path records at most one id.
            ctx.getCommandContext().getSubSystemIds().put(sub.getName(), value);
        } else {
            // Not the id switch: the token is put back so the recursive call reads it as the next
            // command or subsystem name.
            ctx.back();
        }
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Subsystem or command is not defined.")
        String notDefined();

        @DefaultString("Neither subsystem nor command is defined for name \"{0}\".")
        String notDefinedForName(String name);

        @DefaultString("Subsystem ID is not specified (parameter {0} is not found).")
        String subsystemIdIsNotSet(String paramName);

    }
}

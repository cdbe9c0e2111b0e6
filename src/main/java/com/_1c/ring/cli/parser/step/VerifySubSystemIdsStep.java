/*
 * Checks the subsystem ids needed by a command found in a subsystem. It records that subsystem in
 * the context. When the command needs ids, it checks that each subsystem from
 * getIdDependentSystems has an entry, keyed by subsystem name, in the command context's
 * subsystem-id map. Commands defined on the module skip both the recording and the check. Every
 * passing case continues to ParseCommandParamsStep with the same class, name and container. A
 * missing id throws BadCommandException naming the subsystem and its --id parameter.
 */
package com._1c.ring.cli.parser.step;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.ring.framework.definition.Command;
import com._1c.ring.framework.definition.ICommandsContainer;
import com._1c.ring.framework.definition.Module;
import com._1c.ring.framework.definition.SubSystem;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This step check subsystem's ids that need for the specific command
 * For example
 * Module
 *      SubSystem root
 *         SubSystemA --idA
 *            SubSystemB --idB
 *            cmd_1 (need id --idA)
 *         SubSystemC --idC (command cmd2 need id --idC)
 *
 * for a subsystem command, when the step finished, the ctx.commandSubsystem contains the SubSystem for the command
 */

public class VerifySubSystemIdsStep extends Step {
    
    /**
     * The container where the command was found: the module itself or one of its subsystems.
     */
    private ICommandsContainer container;
    private String commandName;
    private Class<? extends Command<?>> clazz;
    
    public VerifySubSystemIdsStep(ICommandsContainer container, final String commandName, 
            final Class<? extends Command<?>> clazz) {
        Preconditions.checkArgument(container != null);
        Preconditions.checkArgument(clazz != null);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(commandName));
        this.container = container;
        this.clazz = clazz;
        this.commandName = commandName;
    }

    @Override
    @Nonnull
    protected IStep doWork(@Nonnull ExecutionContext ctx) throws ExecutionException {
        // Module-level commands need no subsystem ids, and this step leaves the command subsystem
        // unset for them.
        if (container instanceof Module)
            return nextStep();
        
        final SubSystem sub = (SubSystem)container;
        // Recorded before the needId test, so later steps see the subsystem even for commands that
        // need no ids.
        ctx.setCommandSubsystem(sub);
        if (!sub.needId(commandName))
            return nextStep();
        
        final List<SubSystem> deps = sub.getIdDependentSystems();
        final Map<String, String> sids = ctx.getCommandContext().getSubSystemIds();
        for (SubSystem s : deps) {
            // Only the presence of a key is checked, not its value. The first missing dependency
            // stops the step; for cmd_1 in the example above, a map without SubSystemA's name
            // reports SubSystemA and --idA.
            if (!sids.containsKey(s.getName()))
                throw new BadCommandException(IMessagesList.Messages.idForSubSystemIsNotSet(s.getName(), hyp2(s.getIdParam())));
        }
        return nextStep();
    }

    private IStep nextStep() {
        return new ParseCommandParamsStep(clazz, commandName, container);
    }

    @VisibleForTesting
    String getCommandName() {
        return commandName;
    }

    @VisibleForTesting
    ICommandsContainer getContainer() {
        return container;
    }
    
    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Subsystem ID is not defined for subsystem {0}, use parameter {1}.")
        String idForSubSystemIsNotSet(String subSystemName, String idParam);
    }

}

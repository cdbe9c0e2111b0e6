/*
 * For commands that need an instance in the current module, checks that --instance was given and,
 * for application modules, that the instance's component matches the module's application type
 * without regard to case. The same command then passes to InvokeCommandStep. A failed check throws
 * BadCommandException, which Step.execute turns into a LastStep.
 */
package com._1c.ring.cli.parser.step;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.ring.framework.definition.Command;
import com._1c.ring.framework.definition.Module;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class VerifyInstanceIdStep extends Step {
    
    private Command<?> command;
    
    public VerifyInstanceIdStep(@Nonnull final Command<?> command) {
        Preconditions.checkArgument(command != null, "command must not be null");
        this.command = command;
    }

    @Override
    @Nonnull
    protected IStep doWork(@Nonnull ExecutionContext ctx) throws ExecutionException {
        final Module module = ctx.getModule();
        final Class<? extends Command<?>> clazz = (Class<? extends Command<?>>)command.getClass();
        // Commands that need no instance skip both checks.
        if (!Command.needInstanceParam(clazz, module))
            return nextStep();
        
        // The order matters: verifyInstanceType dereferences getInstance() without a null test, so
        // existence must be checked first.
        verifyInstanceExists(ctx);
        verifyInstanceType(ctx);
        return nextStep();
    }

    @VisibleForTesting
    Command<?> getCommand() {
        return command;
    }

    private void verifyInstanceExists(final ExecutionContext ctx) {
        if (ctx.getCommandContext().getInstance() == null)
            throw new BadCommandException(IMessagesList.Messages.instanceNotSet());
    }

    private void verifyInstanceType(final ExecutionContext ctx) {
        // Non-application modules accept an instance of any component.
        if (!ctx.getModule().isApplicationModule())
            return;
        final String moduleComponent = ctx.getModule().getApplicationType();
        final String instanceComponent = ctx.getCommandContext().getInstance().getComponent();
        if (!moduleComponent.equalsIgnoreCase(instanceComponent)) {
            final String instanceName = ctx.getCommandContext().getInstance().getName();
            // The arguments are instanceName, instanceComponent and moduleComponent, so {2} in the
            // message is the expected module component and {1} is the one given.
            final String msg = IMessagesList.Messages.invalidInstanceComponent(instanceName, instanceComponent, moduleComponent);
            throw new BadCommandException(msg);
        }
    }

    private IStep nextStep() {
        return new InvokeCommandStep(command);
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Parameter --instance is not specified.")
        String instanceNotSet();

        @DefaultString("Invalid component instance: \"{0}\". Expected component: \"{2}\", specified component: \"{1}\".")
        String invalidInstanceComponent(String instanceName, String instanceComponent, String moduleComponent);
    }
}

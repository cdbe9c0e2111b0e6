/*
 * Reads an optional instance switch after the module, only for application modules, and binds the
 * named registry instance into the command context before command path parsing. For other modules
 * no argument is read. When the first argument is not the instance switch it is put back for
 * ParseCommandPathStep.
 */
package com._1c.ring.cli.parser.step;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.ring.framework.definition.Instance;
import com._1c.ring.framework.registry.IInstanceRegistry;

import java.io.File;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Шаг разбора идентификатора (имени) экземпляра компонента.
 * <p>
 * Разбор выполняется только для прикладных модулей; для остальных модулей шаг ничего не делает.
 * Параметр --instance необязателен, но если он указан, экземпляр должен быть найден в реестре и быть корректным.
 * </p>
 * <p>
 * После его выполнения будет произведен вызов шага {@link ParseCommandPathStep}
 * </p>
 */
public class ParseInstanceIdStep extends Step {

    @Inject
    private IRegistryInitializer registryInitializer;

    @Nonnull
    @Override
    protected IStep doWork(@Nonnull ExecutionContext ctx) throws ExecutionException {
        boolean forApplication = ctx.getModule().isApplicationModule();
        if (!forApplication) {
            return nextStep();
        }
        // An application module needs at least a command name after it, so an empty remainder
        // fails here.
        if (!ctx.hasNext()) {
            throw new BadCommandException(IMessagesList.Messages.notEnoughParams());
        }
        String param = ctx.next();
        if (!paramIs(param, "instance")) {
            ctx.back();
            return nextStep();
        }
        if (!ctx.hasNext()) {
            throw new BadCommandException(IMessagesList.Messages.instanceNotSet());
        }
        String instanceName = ctx.next();
        // The instance registry is requested only after an instance name has actually been given.
        IInstanceRegistry registry = registryInitializer.getInstanceRegistry();
        Instance instance = registry.findByName(instanceName);
        // An unknown name is a user error, but an instance that is found yet fails isValid is
        // reported below as SystemException naming its root directory.
        if (instance == null) {
            throw new BadCommandException(IMessagesList.Messages.instanceNotFound(instanceName));
        }
        if (!instance.isValid()) {
            String msg = IMessagesList.Messages.invalidInstance(instance.getRoot());
            throw new SystemException(msg);
        }
        // The instance is stored only after both checks pass, so the context never holds an
        // invalid one.
        ctx.getCommandContext().setInstance(instance);
        return nextStep();
    }

    private IStep nextStep() {
        return new ParseCommandPathStep();
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("The component instance is invalid or does not exist: \"{0}\".")
        String invalidInstance(File root);

        @DefaultString("Not enough parameters.")
        String notEnoughParams();

        @DefaultString("Parameter --instance is not set.")
        String instanceNotSet();

        @DefaultString("Component instance \"{0}\" is not found in the registry.")
        String instanceNotFound(String instanceName);
    }
}

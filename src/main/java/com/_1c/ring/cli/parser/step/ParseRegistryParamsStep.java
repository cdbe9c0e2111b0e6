/*
 * Parses the registry options at the start of the argument list and picks the next step. With no
 * arguments it goes to the main help. Otherwise it consumes up to two leading registry options,
 * rejects a following hyphenated argument as unknown, and hands over to ParseModuleParamStep. Each
 * recognised option passes its value to the injected registry initializer. The two flags on the
 * instance turn a repeated option into an error, so one instance serves one parse.
 */
package com._1c.ring.cli.parser.step;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public class ParseRegistryParamsStep extends Step {

    @Inject
    private IRegistryInitializer registryInitializer;

    private boolean commandRegistryDefined;
    private boolean instanceRegistryDefined;

    @Nonnull
    @Override
    protected IStep doWork(@Nonnull ExecutionContext ctx) throws ExecutionException {
        if (!ctx.hasNext()) {
            return new PrintMainHelpStep();
        } else {
            // Three passes let the commands and instances options appear in either order. Once
            // both flags are set, any option the third pass recognises is a repeat and throws the
            // duplicate error, as with commands a instances b commands c.
            parseRegistryParam(ctx);
            parseRegistryParam(ctx);
            parseRegistryParam(ctx);
            checkForUnknownParam(ctx);
            return new ParseModuleParamStep();
        }
    }

    private void parseRegistryParam(ExecutionContext ctx) {

        if (!ctx.hasNext()) {
            return;
        }

        String param = ctx.next();

        if (paramIs(param, "commands")) {
            if (commandRegistryDefined) {
                throw new BadCommandException(IMessagesList.Messages.commands2());
            }
            String value = ctx.next();

            // A missing value comes back from ctx.next() as null and is reported instead of being
            // stored.
            if (value == null) {
                throw new BadCommandException(IMessagesList.Messages.commandsWithoutValue());
            }
            commandRegistryDefined = true;
            registryInitializer.setCommandRegistryFile(value);
        } else if (paramIs(param, "instances")) {
            if (instanceRegistryDefined) {
                throw new BadCommandException(IMessagesList.Messages.instances2());
            }

            String value = ctx.next();
            if (value == null) {
                throw new BadCommandException(IMessagesList.Messages.instancesWithoutValue());
            }
            instanceRegistryDefined = true;
            registryInitializer.setInstanceRegistryFile(value);
        } else {
            // Anything that is not a registry option is pushed back, so the next pass,
            // checkForUnknownParam or the next step reads the same argument again.
            ctx.back();
            return;
        }
    }

    private void checkForUnknownParam(ExecutionContext ctx) {
        if (!ctx.hasNext()) {
            return;
        }

        String param = ctx.next();
        // Only an argument accepted by hasHyp is rejected here; any other is returned with back()
        // for the next step to read.
        if (hasHyp(param)) {
            throw new BadCommandException(IMessagesList.Messages.unknownParam(param));
        }
        ctx.back();
    }

    @Localizable
    interface IMessagesList {

        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Unknown parameter: {0}.")
        String unknownParam(String param);

        @DefaultString("Duplicate parameter: --command.")
        String commands2();

        @DefaultString("Duplicate parameter: --instances.")
        String instances2();

        @DefaultString("Parameter --commands must have a value.")
        String commandsWithoutValue();

        @DefaultString("Parameter --instances must have a value.")
        String instancesWithoutValue();
    }
}

/*
 * Consumes logger switches at the front of the arguments and applies them to the injected logger
 * immediately, before the registry step runs. Up to three tokens are examined, so the x and l
 * switches can each appear once in either order; the first token that is neither is put back for
 * the next step. The two boolean fields record which switch was seen and turn a repeat into an
 * error.
 */
package com._1c.ring.cli.parser.step;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.ring.framework.definition.IFrameworkLogger;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Шаг для разбора параметров логгера.
 * <p>
 * Доступны два параметра: -x для включения вывода стека и -l для задания уровня логирования. Каждый параметр
 * может быть указан только один раз, порядок параметров произвольный.
 * </p>
 * <p>
 * При отсутствии параметров командной строки будет выведена общая справка.
 * </p>
 * <p>
 * Далее выполняется шаг {@link ParseRegistryParamsStep}
 * </p>
 */
public class ParseLoggerParamsStep extends Step {

    @Inject
    private IFrameworkLogger logger;

    private boolean stackParamDefined;
    private boolean levelParamDefined;

    @Nonnull
    @Override
    protected IStep doWork(@Nonnull ExecutionContext ctx) throws ExecutionException {
        // An empty command line shows general help instead of failing.
        if (!ctx.hasNext()) {
            return new PrintMainHelpStep();
        }
        parseNextParam(ctx);
        parseNextParam(ctx);
        // The third call matters only once both switches were consumed: a repeated x or l switch
        // there raises the duplicate error, and any other token is put back.
        parseNextParam(ctx);
        return new ParseRegistryParamsStep();
    }

    private void parseNextParam(ExecutionContext ctx) {
        if (!ctx.hasNext()) {
            return;
        }
        String param = ctx.next();
        if (param.equals(hyp("x"))) {
            if (stackParamDefined) {
                throw new BadCommandException(IMessagesList.Messages.stacks2());
            }
            stackParamDefined = true;
            logger.enableStackTraces();
            return;
        }
        if (param.equals(hyp("l"))) {
            if (levelParamDefined) {
                throw new BadCommandException(IMessagesList.Messages.level2());
            }
            levelParamDefined = true;
            // The switch and its flag are already consumed when the value is missing, so the error
            // reports the absent level rather than a duplicate.
            if (!ctx.hasNext()) {
                throw new BadCommandException(IMessagesList.Messages.levelIsNotDefined());
            }
            IFrameworkLogger.Level l = parseLevel(ctx.next());
            logger.setLevel(l);
            return;
        }
        // Neither switch: the token is returned to the context, and later calls see the same token
        // again.
        ctx.back();
    }

    private IFrameworkLogger.Level parseLevel(String v) {
        for (IFrameworkLogger.Level l : IFrameworkLogger.Level.values()) {
            // Matching ignores case, so any case spelling of a Level constant name selects that
            // constant; anything else is rejected.
            if (l.name().equalsIgnoreCase(v)) {
                return l;
            }
        }
        throw new BadCommandException(IMessagesList.Messages.unknownLogLevel(v));
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Duplicated parameter: -x.")
        String stacks2();

        @DefaultString("Duplicated parameter: -l.")
        String level2();

        @DefaultString("Parameter -l must have one of the following values: trace, debug, info, warn, or error.")
        String levelIsNotDefined();

        @DefaultString("Unsupported log level \"{0}\". Valid values are: trace, debug, info, warn, error")
        String unknownLogLevel(String level);
    }
}

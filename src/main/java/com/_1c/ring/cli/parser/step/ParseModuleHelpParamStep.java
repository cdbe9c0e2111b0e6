package com._1c.ring.cli.parser.step;

import javax.annotation.Nonnull;

/**
 * Шаг для разбора необязательного параметра help у модуля.
 * <p>
 * Параметр отвечает за то, чтобы сразу напечатать справку по модулю.
 * </p>
 * <p>
 * Если параметр help указан или других параметров нет, будет выполнен шаг {@link PrintModuleHelpStep},
 * иначе будет выполнен шаг {@link ParseInstanceIdStep}.
 * </p>
 */
public class ParseModuleHelpParamStep extends Step {

    @Nonnull
    @Override
    protected IStep doWork(@Nonnull ExecutionContext ctx) throws ExecutionException {
        // Help is chosen when the next token is "help" or no tokens remain. Any other token is
        // pushed back for ParseInstanceIdStep.
        boolean help = false;
        if (ctx.hasNext()) {
            String param = ctx.next();
            if (argIsAnyOf(param, "help")) {
                help = true;
            } else {
                ctx.back();
            }
        } else {
            help = true;
        }
        return help
            ? new PrintModuleHelpStep()
            : new ParseInstanceIdStep();
    }
}

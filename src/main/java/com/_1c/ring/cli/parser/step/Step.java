/*
 * Forms the base of a chain of parse steps. execute injects the step's members, runs doWork, and
 * then executes the step it returns, so each step starts the next one. Any Throwable from
 * injection or doWork, including a null next step, makes a LastStep holding that error the next
 * step instead. Helpers build and test "-" and "--" option prefixes and compare arguments without
 * regard to case.
 */
package com._1c.ring.cli.parser.step;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/** Step of parse command. */
public abstract class Step implements IStep {

    @Override
    public void execute(@Nonnull final ExecutionContext context) {
        IStep next;
        try {
            context.getInjector().injectMembers(this);
            next = doWork(context);
            // A null next step becomes an IllegalStateException, which the catch turns into a
            // LastStep carrying the error.
            Preconditions.checkState(next != null, "next step is undefined");
        } catch (Throwable th) {
            next = new LastStep(th);
        }
        // This call sits outside the try, so errors thrown by later steps are not caught by this
        // step.
        next.execute(context);
    }

    @Nonnull
    protected abstract IStep doWork(@Nonnull ExecutionContext context) throws ExecutionException;

    @Nonnull
    protected IStep done() {
        return new LastStep();
    }

    protected boolean paramIs(String param, String name) {
        return hyp2(name).equalsIgnoreCase(param);
    }

    protected String hyp(String name) {
        return "-" + name;
    }

    protected String hyp2(String name) {
        return "--" + name;
    }

    protected boolean hasHyp(String param) {
        return param.startsWith("-");
    }

    protected boolean has2Hyp(String param) {
        return param.startsWith("--");
    }

    protected String trim2Hyp(String param) {
        return param.startsWith("--") ? param.substring(2) : param;
    }

    protected boolean argIsAnyOf(String arg, String... values) {
        for (String v : values) {
            if (v.equalsIgnoreCase(arg))
                return true;
        }
        return false;
    }

}

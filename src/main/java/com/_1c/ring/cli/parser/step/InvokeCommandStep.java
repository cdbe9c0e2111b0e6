/*
 * Runs one parsed command and prints its result. A child injector is built from the context's
 * injector with the current module instance, subsystem and both registries bound, and the
 * command's members are injected from it. The command is then executed with the context's command
 * context. A non-null result is printed either as indented JSON or through toString, depending on
 * an environment variable. A CommandFailedException thrown by the command is rethrown as a
 * CommandException with the same code and message, so LastStep can report it.
 */
package com._1c.ring.cli.parser.step;

import com._1c.ring.framework.definition.Command;
import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.IFrameworkLogger;
import com._1c.ring.framework.definition.SubSystem;
import com._1c.ring.framework.registry.ICommandRegistry;
import com._1c.ring.framework.registry.IEnvironment;
import com._1c.ring.framework.registry.IInstanceRegistry;
import com._1c.ring.framework.registry.IModuleInstance;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.google.inject.util.Providers;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Execute parsed commnad.
 */
public class InvokeCommandStep extends Step {
    @Inject
    private IEnvironment environment;

    @Inject
    private IOutput output;

    @Inject
    private IFrameworkLogger logger;

    /**
     * The same command object is injected again on every doWork call, each time from a freshly
     * created child injector.
     */
    private Command<?> command;

    /**
     * Constructor,
     * @param cmd Command to execute.
     */
    public InvokeCommandStep(Command<?> cmd) {
        // A null command is rejected here, so doWork can dereference it without a check.
        Preconditions.checkArgument(cmd != null);
        this.command = cmd;
    }

    @Override
    @Nonnull
    protected IStep doWork(@Nonnull ExecutionContext ctx) throws ExecutionException {
        try {
            // The child injector reads the module instance and subsystem from ctx at this moment,
            // so these must be set on the context before this step runs.
            final Injector commandInjector = createCommandInjector(ctx);
            commandInjector.injectMembers(command);

            // getCommandContext creates the context on its first call and returns the cached one
            // afterwards.
            final Object result = command.execute(ctx.getCommandContext());
            // A null result means nothing is printed, and the step still completes.
            if (result != null) {
                String resultStr;
                // The output setting is read from the environment on each execution, not once per
                // step object.
                final IInvocationSettings invocationSettings = new EnvInvocationSettings(environment);
                if (invocationSettings.useJsonOutput()) {
                    resultStr = formatJson(result);
                } else {
                    resultStr = formatString(result);
                }
                output.println(resultStr);
            }
            return done();
        } catch (CommandFailedException ex) {
            // ex is kept as the cause so that LastStep can also print its suppressed exceptions.
            // CommandException's constructor rejects code 0 with an IllegalArgumentException.
            throw new CommandException(ex.getCode(), ex.getMessage(), ex);
        }
    }

    private String formatString(Object result) throws ExecutionException {
        return result.toString();
    }

    private String formatJson(Object result) throws ExecutionException {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            // The mapper indents output and skips null map values. It writes dates as text instead
            // of numeric timestamps, and NON_EMPTY drops null and empty properties.
            mapper.enable(SerializationFeature.INDENT_OUTPUT);
            mapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
            mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

            return mapper.writeValueAsString(result);
        } catch (JsonProcessingException ex) {
            // unexpected error
            logger.stack(ex);
            // Only the message survives into the SystemException; the full stack has already been
            // logged just above.
            throw new SystemException(ex.getMessage());
        }
    }

    @VisibleForTesting
    Command<?> getCommand() {
        return command;
    }

    private Injector createCommandInjector(final ExecutionContext ctx) {
        return ctx.getInjector().createChildInjector(new AbstractModule() {

            @Override
            protected void configure() {
                bind(IModuleInstance.class).toProvider(Providers.<IModuleInstance>of(ctx.getModuleInstance()));
                bind(SubSystem.class).toProvider(Providers.of(ctx.getCommandSubsystem()));
                // Guice injects the provider's registryInitializer field. Singleton scope means
                // that, within this child injector, each registry is requested from the
                // initializer at most once.
                bind(IInstanceRegistry.class).toProvider(new Provider<IInstanceRegistry>() {
                    @Inject
                    private IRegistryInitializer registryInitializer;

                    @Override
                    public IInstanceRegistry get() {
                        return registryInitializer.getInstanceRegistry();
                    }
                }).in(Scopes.SINGLETON);

                bind(ICommandRegistry.class).toProvider(new Provider<ICommandRegistry>() {
                    @Inject
                    private IRegistryInitializer registryInitializer;

                    @Override
                    public ICommandRegistry get() {
                        return registryInitializer.getCommandRegistry();
                    }
                }).in(Scopes.SINGLETON);
            }
        });
    }

    interface IInvocationSettings {
        boolean useJsonOutput();
    }

    static class EnvInvocationSettings implements IInvocationSettings {
        final static String ENV_VAR = "E1C_RING_JSON_OUTPUT";

        private final IEnvironment environment;

        EnvInvocationSettings(IEnvironment environment) {
            this.environment = environment;
        }

        @Override
        public boolean useJsonOutput() {
            // Only the value "true", in any letter case, enables JSON; an unset variable gives
            // null, which equalsIgnoreCase treats as false.
            return "true".equalsIgnoreCase(environment.getEnv(ENV_VAR));
        }
    }
}

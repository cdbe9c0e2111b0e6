/*
 * Resolves the first argument to a module through the command registry, loads it and stores the
 * loaded instance in the execution context for the following steps. A missing first argument or
 * "help" in any case shows main help without touching the registry. Lookup failures are treated as
 * user errors and load failures as system errors, and modules that use native code are checked
 * against the JVM architecture after loading.
 */
package com._1c.ring.cli.parser.step;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.ring.framework.definition.Architecture;
import com._1c.ring.framework.definition.IFrameworkLogger;
import com._1c.ring.framework.registry.ICommandRegistry;
import com._1c.ring.framework.registry.IEnvironment;
import com._1c.ring.framework.registry.IModuleInstance;
import com._1c.ring.framework.registry.ModuleId;
import com._1c.ring.framework.registry.ModuleLoadException;
import com._1c.ring.framework.registry.ModuleLoader;
import com._1c.ring.framework.registry.ModuleLookupException;
import com._1c.ring.framework.registry.ModuleQuery;

import java.io.File;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Шаг для разбора параметра, который указывает на модуль.
 * <p>
 * Значение параметра указывает на модуль, который следует найти в реестре и загрузить.
 * Если параметр не указан или равен "help", будет выведена общая справка.
 * </p>
 * <p>
 * Дальнейший разбор продолжается шагом {@link ParseModuleHelpParamStep}
 * </p>
 */
public class ParseModuleParamStep extends Step {

    @Inject
    private IRegistryInitializer registryInitializer;
    @Inject
    private ModuleLoader moduleLoader;
    @Inject
    private IFrameworkLogger logger;
    @Inject
    private IEnvironment environment;

    /**
     * Turns the raw module argument into the ModuleQuery passed to the registry.
     */
    private ModuleQueryBuilder queryBuilder = new ModuleQueryBuilder();

    @Nonnull
    @Override
    protected IStep doWork(@Nonnull ExecutionContext ctx) throws ExecutionException {
        if (!ctx.hasNext()) {
            return new PrintMainHelpStep();
        }
        String moduleParam = ctx.next();
        //noinspection IfCanBeSwitch
        if ("help".equalsIgnoreCase(moduleParam)) {
            return new PrintMainHelpStep();
        }
        ICommandRegistry registry = registryInitializer.getCommandRegistry();
        ModuleQuery mq = queryBuilder.makeQuery(moduleParam);
        try {
            // A ModuleLookupException from this block is passed on with its own message as a
            // BadCommandException; a ModuleLoadException is wrapped with the module argument as a
            // SystemException.
            ModuleId moduleId = registry.findModule(mq);
            File file = registry.getModulePath(moduleId);
            IModuleInstance instance = moduleLoader.loadModule(moduleId, file);
            // The instance is stored before the architecture check, so the context already holds
            // it if that check throws.
            ctx.setModuleInstance(instance);
            validateModuleArchitecture(ctx, instance);
        } catch (ModuleLookupException ex) {
            throw new BadCommandException(ex.getMessage(), ex);
        } catch (ModuleLoadException ex) {
            String msg = IMessagesList.Messages.cantLoadModule(moduleParam, ex.getMessage());
            throw new SystemException(msg, ex);
        }
        return new ParseModuleHelpParamStep();
    }

    private void validateModuleArchitecture(ExecutionContext ctx, IModuleInstance instance) {
        // проверка нужна только для модулей с нативным кодом: модуль x86_64 нельзя использовать в x86 JVM
        if (!instance.isUseNative()) {
            return;
        }
        try {
            Architecture jvm = environment.getArchitecture();
            Architecture module = instance.getArchitecture();
            // Only the pairing of an x86 JVM with an x86_64 module is rejected; every other
            // combination, including an x86 module on an x86_64 JVM, passes.
            if (jvm == Architecture.X86 && module == Architecture.X86_64) {
                throw new BadCommandException(IMessagesList.Messages.arch32Mismatch());
            }
        } catch (IEnvironment.UnsupportedArchitectureException ex) {
            // When an architecture is reported as unsupported, the check only warns and the module
            // is still used.
            logger.warn(IMessagesList.Messages.cantDetectArch(ex.getArchitecture()));
        }
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Cannot load module \"{0}\": {1}")
        String cantLoadModule(String moduleParam, String reason);

        @DefaultString("Can not use an x86_64 module on an x86 JVM.")
        String arch32Mismatch();

        @DefaultString("Cannot detect JVM architecture: \"{0}\".")
        String cantDetectArch(String architecture);

    }
}

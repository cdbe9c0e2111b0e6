package com._1c.ring.cli.parser.step;

import com._1c.ring.framework.definition.CommandContext;
import com._1c.ring.framework.definition.IFrameworkLogger;
import com._1c.ring.framework.definition.Module;
import com._1c.ring.framework.definition.SubSystem;
import com._1c.ring.framework.registry.IEnvironment;
import com._1c.ring.framework.registry.IModuleInstance;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Encapsulates data used during parsing.
 * Data includes:
 * <ul>
 * <li><code>injector</code></li>
 * <li><code>registryInitializer</code></li>
 * <li><code>moduleInstance</code></li>
 * <li><code>commandSubsystem</code></li>
 * <li><code>commandContext</code></li>
 * </ul>
 */
public class ExecutionContext {
    private Injector injector;

    @Inject
    private IRegistryInitializer registryInitializer;

    @Inject
    private IFrameworkLogger logger;

    @Inject
    private IEnvironment environment;

    private String launcherName;
    private String[] args;
    private int pos = 0;

    private SubSystem commandSubsystem;
    private IModuleInstance moduleInstance;
    private CommandContext commandContext;

    /**
     * Constructor.
     *
     * @param injector Dependency injector.
     * @param launcherName Launcher name.
     * @param args Command line arguments.
     */
    public ExecutionContext(Injector injector, String launcherName, String[] args) {
        Preconditions.checkArgument(injector != null, "injector must not be null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(launcherName), "launcherName must not be null or empty");

        this.injector = injector;
        this.launcherName = launcherName;

        // Never null afterwards: a null array becomes empty. Entries are trimmed and blank or null
        // ones dropped, e.g. {" a ", "", null, "  ", "b"} becomes {"a", "b"}.
        this.args = processArguments(args);
        // Injection runs last, so nothing earlier in the constructor may use the injected fields.
        this.injector.injectMembers(this);
    }

    public String getLauncherName() {
        Preconditions.checkState(!Strings.isNullOrEmpty(this.launcherName));
        return this.launcherName;
    }

    public Injector getInjector() {
        return injector;
    }

    /**
     * Returns current command context.
     *
     * @return command context.
     */
    public CommandContext getCommandContext() {
        // Built once on first call and cached. It keeps the module instance current at that
        // moment, so a later setModuleInstance does not reach the cached context.
        if (commandContext == null) {
            this.commandContext = new CommandContext(logger,
                                                     registryInitializer.getInstanceRegistry(),
                                                     registryInitializer.getCommandRegistry(),
                                                     moduleInstance,
                                                     environment);
        }

        return this.commandContext;
    }

    /**
     * Returns current module instance.
     *
     * @return module instance.
     */
    public IModuleInstance getModuleInstance() {
        return moduleInstance;
    }

    /**
     * Returns a module definition of the extension that is being processed.
     * @return an extension definition.
     */
    public Module getModule() {
        // Requires a non-null module instance to have been set; otherwise this throws
        // NullPointerException.
        return moduleInstance.getModule();
    }

    /**
     * Sets current module instance.
     *
     * @param moduleInstance module instance
     */
    public void setModuleInstance(IModuleInstance moduleInstance) {
        this.moduleInstance = moduleInstance;
    }

    /**
     * Returns current subsystem for current module.
     *
     * @return current subsystem.
     */
    public SubSystem getCommandSubsystem() {
        return commandSubsystem;
    }

    /**
     * Sets current subsystem for current module.
     *
     * @param commandSubsystem current subsystem.
     */
    public void setCommandSubsystem(SubSystem commandSubsystem) {
        this.commandSubsystem = commandSubsystem;
    }

    /**
     * Checks for available parameters.
     *
     * @return true if there are still parameters available, else false.
     */
    public boolean hasNext() {
        // pos is a cursor into args and stays within 0..args.length.
        return args.length > pos;
    }

    /**
     * Returns next available prarmeter or null.
     *
     * @return next available prarmeter or null.
     */
    public String next() {
        // Once the arguments are used up this returns null and leaves pos unchanged.
        return args.length > pos ? args[pos++] : null;
    }

    /**
     * Pops last read parameter from stack.
     */
    public void back() {
        // Undoes one next(). Calling it at position 0 throws IllegalStateException.
        Preconditions.checkState(pos >= 1);
        pos--;
    }

    /**
     * Returns the rest of parameters.
     *
     * @return the rest of parameters.
     */
    public String[] rest() {
        // Does not move the cursor. With args {"a", "b", "c"} and pos 1 it returns {"b", "c"}; at
        // the end it returns an empty array.
        Preconditions.checkState(args.length >= pos);
        String[] r = new String[args.length - pos];
        if (r.length == 0) {
            return r;
        }

        System.arraycopy(args, pos, r, 0, r.length);
        return r;
    }

    @VisibleForTesting
    public int getPos() {
        return pos;
    }

    /**
     * Trims the parameters and removes empty ones from the parameter list.
     *
     * @param arguments Command line arguments.
     * @return Preprocessed command line arguments.
     */
    private String[] processArguments(String[] arguments) {
        if (arguments == null) {
            return new String[0];
        }

        List<String> result = new ArrayList<String>(arguments.length);
        for (String arg: arguments) {
            if (!Strings.isNullOrEmpty(arg)) {
                String fixed = arg.trim();
                if (!fixed.isEmpty()) {
                    result.add(fixed);
                }
            }
        }

        return result.toArray(new String[result.size()]);
    }
}

/*
 * Contract for a tenant module: a lifecycle state, a name, a required activate and an optional
 * deactivate. Unless overridden, the state stays CREATED and deactivate only logs a severe
 * message.
 */
package dk.jalrolix.dispatch.core.loader;

import dk.jalrolix.dispatch.util.PropertyUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public interface ServerModule {
    enum State {
        CREATED, STARTING,
        STARTED, STOPPING, STOPPED,
        FAILED
    }
    default State getState() {
        return State.CREATED;
    }

    default String getName() {
        return getClass().getName();
    }

    void activate();

    default void deactivate() {
        Logger log = Logger.getLogger(getClass().getName());
        log.severe("Deactivate not implemented yet");
    }

    /**
     * Activates the module passed as the argument, not this one. A failure is logged and rethrown,
     * unless swallowExceptionsOnStartup is true; in that case the method returns quietly and never
     * logs "Activated".
     */
    default void activateWithLog(ServerModule module) {
        Logger log = Logger.getLogger(ServerModule.class.getName());
        log.log(Level.INFO, "Activating " + module.getClass().getSimpleName());
        try {
            module.activate();
        }
        catch (Exception e) {
            log.log(Level.SEVERE, "Unable to activate " + module.getClass().getSimpleName(), e);
            if (PropertyUtils.getGlobalEnvironmentPropertyUtils()
                             .getBoolean("swallowExceptionsOnStartup", false)) {
                return;
            }
            throw e;
        }
        log.log(Level.INFO, "Activated " + module.getClass().getSimpleName());
    }
}

/*
 * Tracks the progress of one named command on resources by storing a RequestState name in the
 * resource property keyed by commandId. State is written either into a caller-supplied property
 * update map through the set and clear methods, or straight through
 * ResourceService.setResourceProperty through the Command methods, and read back through getState
 * and the is methods. It also lazily builds and caches the command's configuration from
 * overridable defaults, and runs command operations under a retry limit, logging conflicts and
 * calling a failure hook when the retry does not report success.
 */
package dk.jalrolix.dispatch.resource;

import com.google.common.base.Enums;

import dk.jalrolix.dispatch.command.ResourceCommandConfig;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.util.Retry;
import dk.jalrolix.dispatch.util.WaitStrategy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.InprocessException;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceCommandUtil<R extends AbstractResource> {

    /**
     * Stored by name(), so the constant names are the property values; renaming one leaves
     * resources holding the old value unrecognized by getState and the is methods.
     */
    public enum RequestState {
        requested, pending, initiated, done, error
    }

    protected final String commandId;

    private ResourceCommandConfig<R> config;

    public ResourceCommandUtil(String commandId) {
        this.commandId = commandId;
    }

    public String getCommandId() {
        return commandId;
    }

    /**
     * Puts a null value for the command key, so the map passed in must accept null values, as
     * HashMap does.
     */
    public void clearState(Map<String, String> propertyUpdateMap) {
        propertyUpdateMap.put(commandId, null);
    }

    public void setRequested(Map<String, String> propertyUpdateMap) {
        propertyUpdateMap.put(commandId, RequestState.requested.name());
    }

    public void setPending(Map<String, String> propertyUpdateMap) {
        propertyUpdateMap.put(commandId, RequestState.pending.name());
    }

    public void setDone(Map<String, String> propertyUpdateMap) {
        propertyUpdateMap.put(commandId, RequestState.done.name());
    }

    public boolean hasState(R h) {
        return h.getProperty(commandId) != null;
    }

    /**
     * Returns null both when the property is absent and when it holds a string that is not a
     * RequestState name, for example "finished".
     */
    public RequestState getState(R h) {
        return Optional.ofNullable(h.getProperty(commandId)).map(v -> Enums.getIfPresent(RequestState.class, v).orNull()).orElse(null);
    }

    public boolean inState(R r, RequestState state) {
        return Objects.equals(r.getProperty(commandId), state.name());
    }

    /**
     * done and error count as not ongoing, as does a missing or unknown value.
     */
    public boolean isOngoing(R h) {
        return inState(h, RequestState.requested) || inState(h, RequestState.pending) || inState(h, RequestState.initiated);
    }

    public boolean isRequested(R h) {
        return inState(h, RequestState.requested);
    }

    public boolean isPending(R h) {
        return inState(h, RequestState.pending);
    }

    public boolean isInitiated(R h) {
        return inState(h, RequestState.initiated);
    }

    public boolean isDone(R h) {
        return inState(h, RequestState.done);
    }

    public boolean isError(R h) {
        return inState(h, RequestState.error);
    }

    public void setError(Map<String, String> propertyUpdateMap) {
        propertyUpdateMap.put(commandId, RequestState.error.name());
    }

    /**
     * Unlike the set methods, this and the other Command methods write the state at once through
     * the service, using the given VersionModifier.
     */
    public void requestCommand(ResourceService<R> resourceService, String resourceId, VersionModifier vm) {
        resourceService.setResourceProperty(resourceId, commandId, RequestState.requested.name(), vm);
    }

    public void pendingCommand(ResourceService<R> resourceService, String resourceId, VersionModifier vm) {
        resourceService.setResourceProperty(resourceId, commandId, RequestState.pending.name(), vm);
    }

    public void initiateCommand(ResourceService<R> resourceService, String resourceId, VersionModifier vm) {
        resourceService.setResourceProperty(resourceId, commandId, RequestState.initiated.name(), vm);
    }

    public void doneCommand(ResourceService<R> resourceService, String resourceId, VersionModifier vm) {
        resourceService.setResourceProperty(resourceId, commandId, RequestState.done.name(), vm);
    }

    /**
     * Synchronized so concurrent first calls create only one config; the defaults and the
     * propertyService are used only on the first call, and later calls return the cached config
     * whatever service they pass.
     */
    public synchronized ResourceCommandConfig<R> getCommandConfig(PropertyService propertyService) {
        if (config == null) {
            config = new ResourceCommandConfig<>(commandId, propertyService, getDefaultCommandDelay(),
                    getDefaultCommandLookback(), getDefaultConcurrentCommands());
        }
        return config;
    }

    protected int getDefaultCommandDelay() {
        return 0;
    }

    /**
     * Minutes back that requested and pending commands are looked for at start; 0 looks for none.
     */
    protected int getDefaultCommandLookback() {
        // 24 * 60 minutes is one day.
        return 24 * 60;
    }

    /**
     * How many commands may run at once.
     */
    protected int getDefaultConcurrentCommands() {
        return 5;
    }

    /**
     * Whether the command runs apart from the update that requested it.
     */
    public boolean executedAsync() {
        return false;
    }

    /**
     * True only on the move into toState: prev pending and r done gives true for done, while prev
     * and r both done gives false; a null prev counts as a move.
     */
    public boolean changedState(R prev, R r, RequestState toState) {
        return inState(r, toState) && (prev == null || !inState(prev, toState));
    }

    public void retryCommand(Runnable operation, WaitStrategy waitStrategy, int maxAttempts, Runnable onFailure, String id, Logger log) {
        // Uses the same operation for the first attempt and for retries.
        retryCommand(operation, operation, waitStrategy, maxAttempts, onFailure, id, log);
    }

    public void retryCommand(Runnable operation, Runnable retryOperation, WaitStrategy waitStrategy, int maxAttempts, Runnable onFailure, String id, Logger log) {
        // Wraps a Runnable as a retry operation that returns true when it runs without exception;
        // the two version exceptions are logged and rethrown, and any other exception passes
        // through unlogged.
        Function<Runnable, Retry.RetryOperation<Boolean>> roperation = op
                -> () -> {
                    try {
                        op.run();
                    } catch (InprocessException ex) {
                        log.log(Level.INFO, "Could not request command due to Inprocess Exception, command=" + this.getCommandId() + ", id=" + id);
                        try {
                            // Waits 100 ms after an InprocessException before rethrowing; if
                            // interrupted, the interrupt flag is restored so callers still see it.
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            log.log(Level.WARNING, "Sleep interrupted", ie);
                            Thread.currentThread().interrupt();
                        }
                        throw ex;
                    } catch (VersionException ex) {
                        log.log(Level.INFO, "Could not request command due to Version Exception, command=" + this.getCommandId() + ", id=" + id);
                        throw ex;
                    }
                    return true;
                };
        
        // The first operation and the retry operation are wrapped separately and passed with the
        // wait strategy and attempt limit.
        Boolean success = Retry.executeWithLimit(roperation.apply(operation), waitStrategy, maxAttempts, roperation.apply(retryOperation));
        
        // A null result is treated like false, so either one logs a severe message and runs
        // onFailure.
        if (!Optional.ofNullable(success).orElse(false)) {
            log.log(Level.SEVERE, "Fails to request command, command=" + this.getCommandId() + ", id=" + id);
            onFailure.run();
        }
    }
}

/*
 * Reads this command's settings from the command configuration property set, each under the key
 * dk.jalrolix.dispatch.command.<commandId>.<name>. The delay is held in a value monitor built once
 * in the constructor, while the two lookbacks and the pool size are looked up again on every call,
 * each with its own default.
 */
package dk.jalrolix.dispatch.command;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Date;

public class ResourceCommandConfig<R extends AbstractResource> {

    private String commandId;
    private PropertySetValueMonitor<Integer> delay;
    private PropertyService propertyService;

    public ResourceCommandConfig(String commandId, PropertyService propertyService, int defaultDelay) {
        this.commandId = commandId;
        this.propertyService = propertyService;
        // Delay in milliseconds, because it is added to a modified time in ms; key is
        // dk.jalrolix.dispatch.command.<commandId>.delay.
        this.delay = PropertySetValueMonitor.<Integer>getIntegerValueMonitor(propertyService, CommandService.COMMAND_CONFIGURATION, "dk.jalrolix.dispatch.command."+commandId+".delay", defaultDelay);
    }

    public int getCommandDelay() {
        return delay.get();
    }

    /**
     * Turns the requestLookbackMinutes setting (default 24*60, one day) into a cutoff that many
     * minutes before now. For example, 60 gives now minus 3,600,000 ms, and the 1000L makes that
     * last multiply long. Zero or a negative value returns null, which the handler reads as "no
     * lookback scan".
     */
    public Date getRequestedLookback() {
        int minutes = PropertySetValue.getIntegerValue(propertyService, CommandService.COMMAND_CONFIGURATION, "dk.jalrolix.dispatch.command."+commandId+".requestLookbackMinutes", 24*60).getValue();
        if (minutes > 0) {
            return new Date(System.currentTimeMillis() - minutes*60*1000L);
        }
        return null;
    }

    /**
     * Same cutoff rule as the requested lookback, but read from pendingLookbackMinutes; null again
     * means no scan.
     */
    public Date getPendingLookback() {
        int minutes = PropertySetValue.getIntegerValue(propertyService, CommandService.COMMAND_CONFIGURATION, "dk.jalrolix.dispatch.command."+commandId+".pendingLookbackMinutes", 24*60).getValue();
        if (minutes > 0) {
            return new Date(System.currentTimeMillis() - minutes*60*1000L);
        }
        return null;
    }

    /**
     * Size of the worker pool and of the handler's job semaphore; defaults to 5 when unset.
     */
    public int getCommandThreadPoolSize() {
        return PropertySetValue.getIntegerValue(propertyService, CommandService.COMMAND_CONFIGURATION, "dk.jalrolix.dispatch.command."+commandId+".threadpoolsize", 5).getValue();
    }
}

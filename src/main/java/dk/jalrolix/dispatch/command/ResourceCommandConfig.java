/*
 * Gives one command its run settings: whether it is enabled, its delay and thread pool size, and
 * two lookback cut-off dates counted back from now. Each property name is built from the command
 * id passed to the constructor.
 */
package dk.jalrolix.dispatch.command;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Date;

/**
 * Per-command settings, read from properties named
 * "dk.jalrolix.dispatch.command.<commandId>.<setting>" in the "commandConfiguration" set.
 */
public class ResourceCommandConfig<R extends AbstractResource> {
	private final String commandId;
	/**
	 * Delay and pool size are held as monitors created once in the constructor, and the getters
	 * read their current value through get().
	 */
	private final PropertySetValueMonitor<Integer> delay;
	private final PropertySetValueMonitor<Integer> threadPoolSize;
	private final PropertyService propertyService;
	private final int defaultLookbackMinutes;

	public ResourceCommandConfig(String commandId, PropertyService propertyService, int defaultDelay,
			int defaultLookbackMinutes, int defaultThreadPoolSize) {
		this.commandId = commandId;
		this.propertyService = propertyService;
		this.defaultLookbackMinutes = defaultLookbackMinutes;

		delay = PropertySetValueMonitor.getIntegerValueMonitor(propertyService, "commandConfiguration",
				"dk.jalrolix.dispatch.command." + commandId + ".delay", defaultDelay);

		threadPoolSize = PropertySetValueMonitor.getIntegerValueMonitor(propertyService, "commandConfiguration",
				"dk.jalrolix.dispatch.command." + commandId + ".threadpoolsize", defaultThreadPoolSize);

	}

	/**
	 * Reads environment properties, not the command configuration set: the per-command flag wins
	 * when it is set, else the global flag, which defaults to true.
	 */
	public boolean isEnabled() {
		return propertyService.getEnvironmentPropertyUtils().getBoolean(
				"dk.jalrolix.dispatch.command." + commandId + ".enabled",
				propertyService.getEnvironmentPropertyUtils().getBoolean("dk.jalrolix.dispatch.command.enabled",
						true));
	}

	public int getCommandDelay() {
		return delay.get();
	}

	/**
	 * Read afresh on every call rather than through a monitor.
	 */
	public Date getRequestedLookback() {
		int minutes = PropertySetValue
				.getIntegerValue(propertyService, "commandConfiguration",
						"dk.jalrolix.dispatch.command." + commandId + ".requestLookbackMinutes", defaultLookbackMinutes)
				.getValue();
		// Zero or negative minutes means no cut-off, returned as null.
		if (minutes > 0) {
			// For example, 30 minutes gives the current time minus 1,800,000 ms; the final
			// multiplication by a long keeps the millisecond product in long arithmetic.
			return new Date(System.currentTimeMillis() - minutes * 60 * 1000l);
		}
		return null;
	}

	/**
	 * Works like the requested lookback but reads its own property, sharing the same default
	 * minutes.
	 */
	public Date getPendingLookback() {
		int minutes = PropertySetValue
				.getIntegerValue(propertyService, "commandConfiguration",
						"dk.jalrolix.dispatch.command." + commandId + ".pendingLookbackMinutes", defaultLookbackMinutes)
				.getValue();
		if (minutes > 0) {
			return new Date(System.currentTimeMillis() - minutes * 60 * 1000l);
		}
		return null;

	}

	public int getCommandThreadPoolSize() {
		return threadPoolSize.get();
	}

}

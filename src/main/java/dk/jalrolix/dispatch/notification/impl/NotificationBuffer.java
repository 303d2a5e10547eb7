/*
 * Collects notifications per collapse ID and sends them in batches on a scheduled executor created
 * for the tenant. Within one collapse ID, a later command for the same client replaces the earlier
 * one, so between two runs each client gets at most one command per collapse ID. Each run swaps
 * out the buffers under the lock and sends outside it, so adds made during sending wait for the
 * next run.
 */
package dk.jalrolix.dispatch.notification.impl;

import dk.jalrolix.dispatch.notification.ClientRegistration;
import dk.jalrolix.dispatch.notification.Notifier;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.util.TenantExecutors;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class NotificationBuffer {

	private static final String NOTIFICATION_DELAY = "notificationDelayMs";
	private static final long NOTIFICATION_DELAY_DEFAULT = 5000;

	private static final String DEFAULT_BUFFER = "default notification buffer";
	private static final Logger log = Logger
			.getLogger(NotificationBuffer.class.getName());
	private final List<Notifier> notifiers;
	private Map<String, Map<ClientRegistration, String>> buffers = new HashMap<>();

	public NotificationBuffer(List<Notifier> notifiers,
			PropertyService propertyService) {
		this.notifiers = notifiers;
		// The delay is read once here; the default 5000 ms gives a first run after five seconds
		// and then five seconds from the end of one run to the start of the next.
		PropertySetValue<Long> delay = PropertySetValueMonitor.getLongValue(
				propertyService, "serverconfiguration", NOTIFICATION_DELAY,
				NOTIFICATION_DELAY_DEFAULT);
		TenantExecutors.newSingleThreadScheduledExecutor(
                propertyService.getTenantId(), "notification")
                .scheduleWithFixedDelay(this::notifyClients, delay.get(),
				delay.get(), TimeUnit.MILLISECONDS);
	}

	public synchronized void addNotification(ClientRegistration client,
			String command, String collapseID) {

		buffers.computeIfAbsent(collapseID != null ? collapseID : DEFAULT_BUFFER, x -> new HashMap<>())
				.put(client, command);
	}

	private void notifyClients() {
		Map<String, Map<ClientRegistration, String>> exBuffers;
		synchronized(this) {
			exBuffers = buffers;
			buffers = new HashMap<>();
		}
		exBuffers.forEach((collapseID, notifications) -> {
			log.info("Sending pending events to clients for " + collapseID);
			notifications.forEach((client, command) -> {
					try {
                        // An exception from one notifier skips the remaining notifiers for this
                        // client only; other clients are still sent their commands.
                        notifiers.forEach(n -> n.notify(client, command));
						log.info("Notify, client=" + client.getUserid() + ", command=" + command);
					} catch (Exception ex) {
                        log.warning("Notify failed, client=" + client.getUserid() + ", command=" + command);
					}
				});
		});

	}
}

/*
 * Declares notification operations: registering and unregistering client tokens, listing
 * registrations for one user or all, and sending a command to a user or to a route on one day.
 */
package dk.jalrolix.dispatch.notification;

import java.time.LocalDate;
import java.util.List;

/**
 * Service for sending notifications to clients.
 *
 */
public interface NotificationService {

	public void register(String userid, String deviceType, String token);

	public void unregister(String token);

	public void notify(String userid, String command);

	public List<ClientRegistration> getClientRegistrations(String userid);

	public List<ClientRegistration> getClientRegistrations();

	public void notifyDayRoute(String routeId, LocalDate date, String command, String collapseID);
}

/*
 * Delivers a command to one client registration, or a sync to many clients.
 */
package dk.jalrolix.dispatch.notification;

import java.util.Collection;

public interface Notifier {

	public void notify(ClientRegistration clientRegistration, String command);

	void notifySync(Collection<ClientRegistration> clients);
}

/*
 * Builds a ClientRegistration from its five values by handing them to ClientRegistrationImpl, so
 * callers depend only on the interface.
 */
package dk.jalrolix.dispatch.notification;

import dk.jalrolix.dispatch.notification.impl.ClientRegistrationImpl;

import java.util.Date;

public class ClientFactory {
	public static ClientRegistration createClientRegistration(
			String userid, String devicetype, String token,
			Date registrationdate, Date lastRequest) {
		ClientRegistration c = new ClientRegistrationImpl(
				userid, devicetype, token, registrationdate, lastRequest);
		return c;
	}
}

package dk.jalrolix.dispatch.notification;

import java.util.Date;

/**
 * Registrations for sending notifications to clients.
 *
 */
public interface ClientRegistration {

	/**
	 * Get user id
	 *
	 * @return userid
	 */
	public String getUserid();

	/**
	 * Get type of device the user is registering from
	 *
	 * @return device type (IOS, Android ..)
	 */
	public String getDeviceType();

	/**
	 * Get token for the client registration
	 *
	 * @return token
	 */
	public String getToken();

	/**
	 * Get date this client was registered
	 *
	 * @return date of regstration
	 */
	public Date getRegistrationTimestamp();

	/**
	 * Time of the client's last request; may be null, as registrations loaded from storage carry
	 * none.
	 */
	public Date getLastRequestTimestamp();

	/**
	 * In ClientRegistrationImpl, true only when the token starts with the GCM_ prefix.
	 */
	public boolean isGCM();
}

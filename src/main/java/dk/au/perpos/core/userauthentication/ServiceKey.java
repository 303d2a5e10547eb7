/*
 * Exposes a service key's id, owning user id, mutable state and last activity.
 */
package dk.au.perpos.core.userauthentication;

/**
 * Key used to authenticate a user.
 */
public interface ServiceKey extends AuthenticationToken {
	String getId();

	String getUserId();

	User.State getState();

	void setState(User.State state);

	Long getLastActivity();
}

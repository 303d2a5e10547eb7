/*
 * Contract for a tenant's user store and login flows: password login, JWT issuance and refresh,
 * linking to external identity providers, token exchange, rgroup selection, user management and
 * token lookup. Two link overloads differ in result type, the token-based one adding a network
 * failure outcome.
 */
package dk.au.perpos.core.userauthentication;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface UserAuthenticationService {

	/** Outcome of a link attempt. See {@link #linkUserToIdp(User, String, String)}. */
	public enum LinkResult {
		/**
		 * Returned by the overload that takes the user and both IdP ids directly.
		 */
		LINKED,
		IDEMPOTENT,
		LINK_COLLISION,
		ALREADY_LINKED,
		INVALID_PROVIDER,
		INVALID_TOKEN
	}

	/**
	 * Outcome of a {@link #linkUserToIdp(String, String)} attempt. Extends the values of
	 * {@link LinkResult} with {@link #NETWORK_ERROR}.
	 */
	public enum LinkOutcome {
		/**
		 * Repeats every LinkResult constant by name, so a LinkResult converts with
		 * valueOf(result.name()); NETWORK_ERROR has no LinkResult counterpart.
		 */
		LINKED,
		IDEMPOTENT,
		LINK_COLLISION,
		ALREADY_LINKED,
		INVALID_PROVIDER,
		INVALID_TOKEN,
		NETWORK_ERROR
	}

	void addUserAuthenticationProvider(UserAuthenticationProvider provider);
	String getTenantId();
	UserAuthenticationProvider getProviderById(String providerId);
	Pair<User, String> loginUser(String username, String password);

	/**
	 * Issue a JWT for an already-verified user without re-validating a password.
	 */
	Pair<User, String> loginUserFromUser(User user);

	/**
	 * Links an internal user to an external IdP identity.
	 */
	LinkResult linkUserToIdp(User user, String idpSystemId, String idpUserId);

	/**
	 * Links the user of the given authentication token to an external IdP identity.
	 *
	 * @param providerId the delegated authentication provider.
	 * @param idToken    the ID token the provider issued for the IdP identity.
	 */
	LinkOutcome linkUserToIdp(String providerId, String idToken);

	/**
	 * Exchange an external identity for a local user and a JWT.
	 */
	Pair<User, String> exchangeOidcToken(String providerId, String idToken);

	/**
	 * Re-mint a JWT for the user with a new rgroups selection.
	 */
	Pair<User, String> reissueJwtWithRgroups(User user, List<String> rgroups);

	boolean selectRgroups(Set<String> rgroupIds);

	/**
	 * Default issues nothing and returns null, so implementations without refresh need not
	 * override it.
	 */
	default String refreshJwt(AuthenticationToken token) {
		return null;
	}

	AuthenticationToken logoutUser(String token);
	List<User> getUsers();
	void updateLastActivity(String userId, String token);
	User getUserFromExternalSystemId(String externalSystemId);
	User getUser(String userId);

	void createUser(String userId, String password, String externalSystemId, User.Role role);
	void updateUser(User user);

	void deleteUser(String userId);
	void resetPassword(String userId);

	AuthenticationToken getAuthenticationToken(String token);
	void cleanupUserHistory(Date expiryDate);

	UserAuthenticationProviderInfo getUserAuthenticationProviderInfo();

	/** Lookup the internal {@link User} for an external IdP identity. */
	User findUserByIdpLink(String idpSystemId, String idpUserId);

	/**
	 * Link an internal user to an external IdP identity.
	 */
	void storeIdpLink(String userId, String idpSystemId, String idpUserId);

	/** True iff the user is linked to an IdP. */
	boolean isUserLinkedToIdp(String userId);
}

/*
 * Gives user authentication implementations a base class in which each operation declared here
 * fails with an unchecked exception when called, so a subclass can extend it and override only the
 * operations it serves. The exception has no cause and is thrown before any argument is read, so
 * null or bad arguments make no difference to the failure.
 */
package dk.jalrolix.dispatch.smartboard.webclient.authentication;

import dk.au.perpos.core.userauthentication.AuthenticationToken;
import dk.au.perpos.core.userauthentication.Pair;
import dk.au.perpos.core.userauthentication.ServiceKey;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationProvider;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

import java.util.Date;
import java.util.List;

/**
 * Every operation throws a RuntimeException naming itself. Subclasses override only what they
 * support, and anything left alone fails when it is called.
 */
public abstract class UserAuthenticationServiceUnimplemented implements UserAuthenticationService {

	/**
	 * The message begins with the method name, so a stack trace from any of these methods names
	 * the unsupported call. The proxy overrides this one and returns null on problems instead of
	 * throwing.
	 */
	public List<User> getUsers() {
		throw new RuntimeException("getUsers not implemented");
	}

	@Override
	public User getUser(String id) {
		throw new RuntimeException("getUser not implemented");
	}
	
	@Override
	public void createUser(String userId, String password, String externalSystemId, User.Role role) {
		throw new RuntimeException("createUser not implemented");
	}
	
	@Override
	public void updateUser(User user) {
		throw new RuntimeException("updateUser not implemented");
	}
	
	@Override
	public void deleteUser(String userId) {
		throw new RuntimeException("deleteUser not implemented");
	}
	
	public ServiceKey getServiceKey(String id) {
		throw new RuntimeException("getServiceKey not implemented");
	}
	
	/**
	 * UserAuthenticationServiceProxy does not override this, so calls through the proxy still
	 * throw.
	 */
	public void updateLastActivity(String userId, String serviceKey) {
		throw new RuntimeException("updateLastActivity not implemented");
	}

	/**
	 * The proxy overrides this, so only subclasses that leave it alone reach this throw.
	 */
	@Override
	public Pair<User, String> loginUser(String userId, String password) {
		throw new RuntimeException("loginUser not implemented");
	}

	public AuthenticationToken logoutUser(String serviceKey) {
		throw new RuntimeException("logoutUser not implemented");
	}

	@Override
	public User getUserFromExternalSystemId(String id) {
		throw new RuntimeException("getUserFromExternalSystemId not implemented");
	}
	
	/**
	 * UserAuthenticationServiceProxy does not override this either, so calls through the proxy
	 * throw too.
	 */
	public void cleanupUserHistory(Date until) {
		throw new RuntimeException("cleanupUserHistory not implemented");
	}

	/**
	 * The proxy overrides neither this method nor any of the methods below it, so each of them
	 * still throws when called on a proxy.
	 */
	@Override
	public UserAuthenticationProvider getProviderById(String providerId) {
		throw new RuntimeException("getProviderById not implemented");
	}

	@Override
	public Pair<User, String> loginUserFromUser(User user) {
		throw new RuntimeException("loginUserFromUser not implemented");
	}

	/**
	 * The proxy's two-argument linkUserToIdp, which returns LinkOutcome, is an overload, not an
	 * override, so this three-argument form still throws.
	 */
	@Override
	public LinkResult linkUserToIdp(User user, String idpSystemId, String idpUserId) {
		throw new RuntimeException("linkUserToIdp not implemented");
	}

	/**
	 * The proxy's selectRgroups posts to the server itself and never calls this method, so it
	 * keeps failing.
	 */
	@Override
	public Pair<User, String> reissueJwtWithRgroups(User user, List<String> rgroups) {
		throw new RuntimeException("reissueJwtWithRgroups not implemented");
	}

	@Override
	public AuthenticationToken getAuthenticationToken(String token) {
		throw new RuntimeException("getAuthenticationToken not implemented");
	}

	@Override
	public User findUserByIdpLink(String idpSystemId, String idpUserId) {
		throw new RuntimeException("findUserByIdpLink not implemented");
	}

	@Override
	public void storeIdpLink(String externalSystemId, String idpSystemId, String idpUserId) {
		throw new RuntimeException("storeIdpLink not implemented");
	}

	@Override
	public boolean isUserLinkedToIdp(String externalSystemId) {
		throw new RuntimeException("isUserLinkedToIdp not implemented");
	}
}

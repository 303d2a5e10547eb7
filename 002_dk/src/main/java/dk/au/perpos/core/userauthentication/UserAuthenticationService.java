/*
 * Declares the operations of a user account service: registering authentication providers, logging
 * users in and out, reading, creating, updating and deleting users, handling service keys and
 * activity timestamps, and pruning history older than a cutoff. Users are addressed by two
 * identifiers: id for lookup, login, logout, password reset and service keys, and an external
 * system id for lookup and deletion. The loginUser doc comment says the added providers are
 * consulted, so providers are expected to be registered before logins.
 */
package dk.au.perpos.core.userauthentication;

import java.util.Date;
import java.util.List;

public interface UserAuthenticationService {

    /**
     * Every implementation must report a tenant id; no other method in this interface takes one.
     */
    public String getTenantId();
	
	/**
	 * Providers can only be added; the interface offers no way to list or remove them.
	 */
	public void addUserAuthenticationProvider(UserAuthenticationProvider provider);
	
	/**
	 * Tries to find the user based on the provided credentials using the added UserAuthenticationProviders.
	 *
	 * @param 	id.
	 * @param 	password.
	 */
    public abstract Pair<User, String> loginUser(String id, String password);
	
	/**
	 * Invalidates the users ServiceKey.
	 * 
	 * @param 	id.
	 */
	public abstract ServiceKey logoutUser(String id);
	
	/**
	 * Return list of users
	 */
	public abstract List<User> getUsers();
	
	/**
	 * Update the lastActivity timestamp.
	 *
	 * @param 	id.
	 * @param 	serviceKeyId.
	 */
	public abstract void updateLastActivity(String id, String serviceKeyId);
	
	/**
	 * Return user with specified external system ID
	 * @param externalsystemid
	 */
	public abstract User getUserFromExternalSystemId(String externalsystemid);
	
	/**
	 * Return user with specified ID
	 * @param id
	 */
	public abstract User getUser(String id);
	
	/**
	 * Create a user with specified ID
	 * @param id
	 * @param password
	 * @param externalSystemId
	 * @param role
	 */
    public abstract void createUser(String id, String password, String externalSystemId, User.Role role);
    
    /**
     * Update user data
     * @param user
     */
    public abstract void updateUser(User user);
    
    /**
     * Delete user
     * @param externalsystemid
     */
    public abstract void deleteUser(String externalsystemid);

    
    /**
     * Reset user password
     * @param id
     */
    public abstract void resetPassword(String id);
    
    /**
     * Get service key
     * @param id
     */
    public abstract ServiceKey getServiceKey(String id);
    
    /**
     * Cleanup user history older than the cutoff date.
     * @param cutoff
     */
    public abstract void cleanupUserHistory(Date cutoff);
    
    /**
     * Return user authentication provider information
     */
    public UserAuthenticationProviderInfo getUserAuthenticationProviderInfo();
}

package dk.au.perpos.core.userauthentication.storage;

import dk.au.perpos.core.userauthentication.AuthenticationToken;
import dk.au.perpos.core.userauthentication.User;

import java.util.Date;
import java.util.List;

/**
 * Persistence for users, service keys, per-user activity and the JWT blacklist with per-user token
 * cutoffs.
 */
public interface UserStorageInterface {
    AuthenticationToken resetServiceKey(String serviceKey);


    AuthenticationToken getAuthenticationToken(String auth);

    /**
     * Looks up the authentication token directly against the underlying storage,
     * bypassing any in-memory cache.
     * Default delegates to the standard method (safe for non-caching
     * implementations).
     */
    default AuthenticationToken getAuthenticationTokenUncached(String auth) {
        // Implementations that cache must override this. Otherwise an "uncached" lookup still goes
        // through the cache.
        return getAuthenticationToken(auth);
    }


    void updateLastActivity(String userId, String serviceKey);

    /**
     * expires is a boxed Long, so callers may pass null.
     */
    void storeServiceKey(String serviceKey, String userId, User.State state, Long expires);

    User getUserFromExternalSystemId(String externalSystemId);

    User getUser(String name);

    List<User> getUsers();

    void deleteUser(String id);

    void updateUser(User user);

    void createUser(String userId, String password, String externalSystemId, User.Role role);

    /**
     * Paired with isPersistLastUserAccess; implementations keep the flag and report it back.
     */
    void setPersistLastUserAccess(boolean b);

    boolean isPersistLastUserAccess();

    void cleanupUserHistory(Date date);

    /**
     * Stores a blacklisted JWT ID (jti) in persistent storage.
     *
     * @param jti         the JWT ID that has been logged out
     * @param userId      the user ID associated with the token
     * @param expiryEpoch the expiration timestamp of the token (epoch millis)
     */
    void blacklistJti(String jti, String userId, long expiryEpoch);

    /**
     * Records the earliest moment at which any previously-valid token for this
     * user should be rejected.
     *
     * @param userId      the user whose tokens should be invalidated
     * @param epochMillis the cutoff timestamp (epoch millis)
     */
    void writeUserCutoff(String userId, long epochMillis);

    /**
     * Loads all blacklisted entries from persistent storage.
     *
     * @return list of blacklist rows with their timestamps
     */
    List<BlacklistRow> loadJwtBlacklist();

    /**
     * Deletes expired entries from the JWT blacklist, and user cut-offs older
     * than one token lifetime before the cutoff.
     *
     * @param epochMillis   cutoff timestamp for expired entries
     * @param jwtLifetimeMs token lifetime in milliseconds
     */
    void cleanupJwtBlacklist(long epochMillis, long jwtLifetimeMs);

    /**
     * A row in the JWT blacklist.
     *
     * @param id          the JWT ID (jti)
     * @param userId      the user ID associated with the token
     * @param timestampMs the timestamp of the entry (epoch millis)
     */
    record BlacklistRow(String id, String userId, long timestampMs) {}
}

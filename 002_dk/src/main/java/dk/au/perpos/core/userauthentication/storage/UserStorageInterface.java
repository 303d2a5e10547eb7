package dk.au.perpos.core.userauthentication.storage;

import dk.au.perpos.core.userauthentication.AuthenticationToken;
import dk.au.perpos.core.userauthentication.User;

import java.util.Date;
import java.util.List;

/**
 * Persistence surface for user authentication, including users, service keys,
 * user history and JWT revocation state.
 */
public interface UserStorageInterface {

  /**
   * Issues a new service key for the user and returns the token that carries it.
   */
  public AuthenticationToken resetServiceKey(String userId);

  /**
   * Callers pass the first non-empty session header, or null when no header is present, and treat
   * a null result as "no session".
   */
  public AuthenticationToken getAuthenticationToken(String key);

  /**
   * SecureServletManager calls this only for opaque tokens, and only after the stored last
   * activity is older than the larger of one minute and half the session lifetime.
   */
  public void updateLastActivity(String userId, String tokenId);

  public void storeServiceKey(String userId, String servicekey, User.State activeState, Long notValidAfterMillis);

  public User getUserFromExternalSystemId(String externalSystemId);

  public User getUser(String userId);

  public List<User> getUsers();

  public void deleteUser(String userId);

  public void updateUser(User user);

  public void createUser(String userId, String externalSystemId, String password, User.Role role);

  /**
   * Enable or disable persistence of user access.
   */
  public void setPersistLastUserAccess(boolean persist);

  /** Whether user access is being persisted. */
  public boolean isPersistLastUserAccess();

  /**
   * Delete user history entries older than the given date.
   * Operates at the millisecond level.
   *
   * @param olderThan
   *          the cutoff date - entries older than this will be deleted
   */
  public void cleanupUserHistory(java.util.Date olderThan);

  // --- JWT support ---

  /** Persist a revoked JTI with the token's expiry time (epoch ms). */
  public void blacklistJti(String jti, String userId, long expiryMs);

  /** Insert or overwrite a per-user revocation cut-off (epoch ms). */
  public void writeUserCutoff(String userId, long cutoffMs);

  /** One persisted blacklist entry. */
  public record BlacklistRow(String id, String userId, long timestampMs) {}

  /** Load all persisted blacklist entries. */
  public List<BlacklistRow> loadJwtBlacklist();

  /** Remove revocation entries older than the given thresholds (epoch ms). */
  public void cleanupJwtBlacklist(long jtiCutoffMs, long userCutoffMs);
}

/*
 * Stores users and service keys in two SQL tables through a Database handle. Guava caches sit in
 * front of the lookups, and in-memory maps of last activity times take precedence over the stored
 * ones. Writes go straight to SQL inside synchronized(this) and then invalidate the matching cache
 * entries, so the next read reloads from the table. Every timestamp column is written and read as
 * epoch milliseconds on SQLite and as a SQL Timestamp on other databases. Revoked JWT ids and
 * per-user cut-off times reuse the service key table under prefixed ids, and the class also
 * supplies the creation and migration statements for both tables.
 */
package dk.au.perpos.core.userauthentication.storage;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.core.database.SQLTableConfiguration;
import dk.au.perpos.core.userauthentication.ServiceKey;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserSerializer;
import dk.au.perpos.core.userauthentication.impl.DefaultServiceKey;
import dk.au.perpos.core.userauthentication.impl.DefaultUser;
import dk.au.perpos.core.userauthentication.jwt.JwtClaimNames;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves both the storage contract used by the authentication code and the table configuration
 * that the Database reads. Every SQL method here catches SQLException and only logs it, so
 * failures show up as null, empty or partial lists, or writes that did not happen.
 */
public class UserDatabase implements UserStorageInterface, SQLTableConfiguration {
	
	protected final Logger log = Logger.getLogger(getClass().getName());
	/**
	 * Each cache keeps at most 1000 entries and drops an entry 10 minutes after its last read.
	 * Values are loaded on demand through Cache.get(key, loader); a loader that returns null makes
	 * Guava throw InvalidCacheLoadException, and nothing is cached for that key.
	 */
	Cache<String, ServiceKey> serviceKeys = CacheBuilder.newBuilder().maximumSize(1000).expireAfterAccess(10, TimeUnit.MINUTES).build();
	/**
	 * Keyed by user id and holds full records, including the stored password hash and salt, as
	 * loaded by getUserFromDB.
	 */
	Cache<String, DefaultUser> users = CacheBuilder.newBuilder().maximumSize(1000).expireAfterAccess(10, TimeUnit.MINUTES).build();
	/**
	 * Keyed by external system id; entries come from getUserFromExternalSystemIdFromDB with
	 * password and salt blanked, and are handed to callers as they are.
	 */
	Cache<String, User> usersByExternalSystemId = CacheBuilder.newBuilder().maximumSize(1000).expireAfterAccess(10, TimeUnit.MINUTES).build();
	
	private Database database;
	private String userTableName;
	private String servicekeyTableName;
	/**
	 * When false, updateLastActivity records times only in memory, so the stored lastactivity
	 * columns keep older values and the newer times are gone once this object is.
	 */
	private boolean persistLastUserAccess;
	
	// In-memory last activity times, used in place of the stored values when present
	private Map<String, Long> lastActivityServiceKey = Collections.synchronizedMap(new HashMap<String, Long>());
	private Map<String, Long> lastActivityUser = Collections.synchronizedMap(new HashMap<String, Long>());
	
	/**
	 * The user table is named "user" on SQLite and "users" otherwise, and every statement builds
	 * its SQL from these name fields.
	 */
	public UserDatabase(Database database, 
			boolean persistLastUserAccess){
		this.database = database;
		this.persistLastUserAccess = persistLastUserAccess;
		
		if(database.isSQLite()) {
			this.userTableName = "user";
		}else {
			this.userTableName = "users";
		}
		this.servicekeyTableName = "servicekey";
	}
	
	@Override
	public void setPersistLastUserAccess(boolean persistLastUserAccess) {
		this.persistLastUserAccess = persistLastUserAccess;
	}
	
	@Override
	public boolean isPersistLastUserAccess() {
		return persistLastUserAccess;
	}
	
	@Override
	public void createUser(String userId, String password, String externalSystemId, User.Role role) {
		log.finer("storeUser: " + userId);
		// The plain password is first passed through the frontend hash, then salted-hashed with a
		// fresh random 8-character salt. The salt is stored beside the hash in column 6, so the
		// same computation can be repeated from the row.
		String hashedPassword = UserSerializer.computeFrontendHash(password);
		synchronized(this) {
			try (Connection conn = database.getConnection();
					PreparedStatement pstm = conn.prepareStatement("insert into " + userTableName + " values (?,?,?,?,?,?,?)")){
				String salt = UserSerializer.generateRandomString(8);
				pstm.setString(1, userId);
				pstm.setString(2, UserSerializer.computeSaltedHash(hashedPassword, salt));
				pstm.setString(3, externalSystemId);
				// Creation time becomes the first lastactivity, in the same unit per database type
				// that the readers decode.
				if(!database.isSQLite()) {
					pstm.setTimestamp(4, new Timestamp((new Date()).getTime()));
				}else {
					pstm.setLong(4, new Date().getTime());
				}
				pstm.setString(5, User.State.ACTIVE.name());
				pstm.setString(6, salt);
				pstm.setString(7, role.name());
				pstm.executeUpdate();
				
				// Drops any entry still cached under this id or external id, so the next lookup
				// reads the new row.
				users.invalidate(userId);
				usersByExternalSystemId.invalidate(externalSystemId);
			} catch (SQLException e) {
				log.log(Level.SEVERE, "Unable to insert user: " + e.getMessage(), e);
			}
		}
	}
	
	@Override
	public void updateUser(User user) {
		log.finer("storeUser: " + user.getId());
		// An empty password means the stored hash and salt are kept: the second statement then
		// runs, and it leaves both columns untouched.
		boolean passwordChanges = !user.getPassword().isEmpty();
		synchronized(this) {
			try {
				if(passwordChanges) {
					String hashedPassword = UserSerializer.computeFrontendHash(user.getPassword());
					try(Connection conn = database.getConnection();
							PreparedStatement pstm = conn.prepareStatement("UPDATE " + userTableName + " SET "
									+ "password=?, "
									+ "id=?, "
									+ "lastactivity=?, "
									+ "state=?, "
									+ "salt=?, "
									+ "role=? "
									+ "WHERE externalsystemid=?")){
						// A new salt is drawn on each password change and stored together with the
						// new salted hash.
						String salt = UserSerializer.generateRandomString(8);
						pstm.setString(1, UserSerializer.computeSaltedHash(hashedPassword, salt));
						pstm.setString(2, user.getId());
						if(!database.isSQLite()) {
							pstm.setTimestamp(3, new Timestamp((new Date()).getTime()));
						}else {
							pstm.setLong(3, new Date().getTime());
						}
						pstm.setString(4, user.getState().name());
						pstm.setString(5, salt);
						pstm.setString(6, user.getRole().name());
						pstm.setString(7, user.getExternalSystemId());
						pstm.executeUpdate();
					}
				} else {
					try(Connection conn = database.getConnection();
							PreparedStatement pstm = conn.prepareStatement("UPDATE " + userTableName + " SET "
									+ "id=?, "
									+ "lastactivity=?, "
									+ "state=?, "
									+ "role=? "
									+ "WHERE externalsystemid=?")){
						pstm.setString(1, user.getId());
						if(!database.isSQLite()) {
							pstm.setTimestamp(2, new Timestamp((new Date()).getTime()));
						}else {
							pstm.setLong(2, new Date().getTime());
						}
						pstm.setString(3, user.getState().name());
						pstm.setString(4, user.getRole().name());
						pstm.setString(5, user.getExternalSystemId());
						pstm.executeUpdate();
					}
				}
			} catch (SQLException e) {
				log.log(Level.SEVERE, "Unable to insert user: " + e.getMessage(), e);
			}
			// Invalidation sits outside the try, so it also runs when the update failed; the next
			// read then reloads whatever the table holds.
			users.invalidate(user.getId());
			usersByExternalSystemId.invalidate(user.getExternalSystemId());
		}
	}

	@Override
	public void deleteUser(String id) {
		log.finer("deleteUser: " + id);
		synchronized(this) {
			try (Connection conn = database.getConnection();
					PreparedStatement pstm = conn.prepareStatement("DELETE FROM " + userTableName + " WHERE id=?")){
				pstm.setString(1, id);
				pstm.executeUpdate();
				users.invalidate(id);
				// The external id of the deleted row is not known from the user id alone, so the
				// whole external-id cache is cleared rather than one entry.
				usersByExternalSystemId.invalidateAll();
			} catch (SQLException e) {
				log.log(Level.SEVERE, "Unable to delete user: " + id, e);
			}
		}
	}
	
	@Override
	public List<User> getUsers() {
		log.finer("getUsers");
		List<User> result = new ArrayList<>();
		// Reads every row directly and bypasses the users cache. If a SQL step fails partway, the
		// users collected so far are still returned.
		synchronized (this) {
			try (Connection conn = database.getConnection();
					PreparedStatement pstm = conn.prepareStatement("SELECT * FROM " + userTableName);
					ResultSet res = pstm.executeQuery()){
				while (res.next()) {
					String id = res.getString("id");
					String password = res.getString("password");
					String externalSystemId = res.getString("externalsystemid");
					User.State state = User.State.valueOf(res.getString("state"));
					Long lastActivity;
					if(!database.isSQLite()) {
						// An in-memory activity time wins over the stored column; otherwise the
						// Timestamp is turned into epoch milliseconds, so both database types
						// yield the same unit.
						lastActivity = lastActivityUser.containsKey(id) ? 
								lastActivityUser.get(id) : res.getTimestamp("lastactivity").getTime();
					}else {
						lastActivity = lastActivityUser.containsKey(id) ? 
								lastActivityUser.get(id) : res.getLong("lastactivity");
					}
					// A null or empty role column falls back to USER; any other value must match a
					// Role constant, or valueOf throws.
					User.Role role = (res.getString("role") != null && ! res.getString("role").isEmpty()) ?
							User.Role.valueOf(res.getString("role")) : User.Role.USER;
					User user = new DefaultUser(id, password, externalSystemId, state, lastActivity, role);
					// Hash and salt are blanked on these listed copies, so the listing does not
					// expose the stored credential values.
					user.setPassword("");
					user.setSalt("");
					result.add(user);
				}
			} catch (SQLException e) {
				log.log(Level.SEVERE, "Unable to get user: " + e.getMessage(), e);
			}
		}
		return result;
	}
	
	@Override
	public User getUser(String id) {
		log.finest("getUser: " + id);
		try {
			// A cache miss runs getUserFromDB, which takes this object's lock. A null result
			// surfaces as InvalidCacheLoadException below and is not cached, so an unknown id
			// queries the database on every call.
			DefaultUser user = users.get(id, () -> getUserFromDB(id));
			// Writes the newer of the in-memory and cached times into the cached instance; a
			// missing in-memory entry counts as 0. For example, in-memory 5000 and cached 3000
			// leave 5000 in both the cache entry and the result.
			user.setLastActivity(Math.max(lastActivityUser.getOrDefault(id, 0L), user.getLastActivity()));
			// Returns a copy, so callers that change the result, such as setting a password, do
			// not alter the cached record. The copy keeps the hash and salt.
			User result = new DefaultUser(user.getId(), user.getPassword(), user.getExternalSystemId(), user.getState(), user.getLastActivity(), user.getRole());
			result.setSalt(user.getSalt());
			return result;
		}catch(CacheLoader.InvalidCacheLoadException e) {
			log.log(Level.FINE, "User not found in SQLITE userid=" + id, e);
		} catch (ExecutionException e) {
			log.log(Level.SEVERE, "Could not get user for userid=" + id, e);
		}
		return null;
	}
	
	/**
	 * Unlike getUsers and the external-id loader, this keeps the stored password hash and salt on
	 * the returned user. It returns null when no row matches or the query fails.
	 */
	private DefaultUser getUserFromDB(String id) {
		log.fine("getUser from DB: " + id);
		DefaultUser result = null;
		synchronized (this) {
			try (Connection conn = database.getConnection();
					PreparedStatement pstm = conn.prepareStatement("SELECT * FROM " + userTableName + " WHERE id = ?")){
				pstm.setString(1, id);
				try (ResultSet res = pstm.executeQuery()){
					if (res.next()) {
						String password = res.getString("password");
						User.State state = User.State.valueOf(res.getString("state"));
						String externalSystemId = res.getString("externalsystemid");
						Long lastActivity;
						if(database.isSQLite()) {
							lastActivity = lastActivityUser.containsKey(id) ? 
									lastActivityUser.get(id) : res.getLong("lastactivity");
						}else {
							lastActivity = lastActivityUser.containsKey(id) ? 
									lastActivityUser.get(id) : res.getTimestamp("lastactivity").getTime();
						}
						String salt = res.getString("salt");
						User.Role role = (res.getString("role") != null && ! res.getString("role").isEmpty()) ?
								User.Role.valueOf(res.getString("role")) : User.Role.USER;
						DefaultUser user = new DefaultUser(id, password, externalSystemId, state, lastActivity, role);
						user.setSalt(salt);
						result = user;
					}
				}
			} catch (SQLException e) {
				log.log(Level.SEVERE, "Unable to get user: " + e.getMessage(), e);
			}
		}
		return result;
	}
	
	@Override
	public User getUserFromExternalSystemId(String id) {
		log.finest("getUser from external system id: " + id);
		try {
			// Unlike getUser, this returns the cached instance itself and merges no in-memory
			// activity time after loading, so lastactivity is the value read when the entry was
			// filled.
			return usersByExternalSystemId.get(id, () -> getUserFromExternalSystemIdFromDB(id));
		}catch(CacheLoader.InvalidCacheLoadException e) {
			log.log(Level.FINE, "User not found in SQLITE userid=" + id, e);
		} catch (ExecutionException e) {
			log.log(Level.SEVERE, "Could not get user for externalSystemId=" + id, e);
		}
		return null;
	}
	
	private User getUserFromExternalSystemIdFromDB(String id) {
		log.fine("getUser from external system id from DB: " + id);
		User result = null;
		synchronized (this) {
			try (Connection conn = database.getConnection();
					PreparedStatement pstm = conn.prepareStatement("SELECT * FROM " + userTableName + " WHERE externalsystemid = ?")){
				pstm.setString(1, id);
				try (ResultSet res = pstm.executeQuery()){
					if (res.next()) {
						String innerId = res.getString("id");
						String password = res.getString("password");
						User.State state = User.State.valueOf(res.getString("state"));
						String externalSystemId = res.getString("externalsystemid");
						Long lastActivity;
						if(database.isSQLite()) {
							// The activity lookup uses the row's user id, since the in-memory map
							// is keyed by user id and not by external id.
							lastActivity = lastActivityUser.containsKey(innerId) ? 
									lastActivityUser.get(innerId) : res.getLong("lastactivity");
						}else {
							lastActivity = lastActivityUser.containsKey(innerId) ? 
									lastActivityUser.get(innerId) : res.getTimestamp("lastactivity").getTime();
						}
						User.Role role = (res.getString("role") != null && ! res.getString("role").isEmpty()) ?
								User.Role.valueOf(res.getString("role")) : User.Role.USER;
						User user = new DefaultUser(innerId, password, externalSystemId, state, lastActivity, role);
						user.setPassword("");
						user.setSalt("");
						result = user;
					}
				}
			} catch (SQLException e) {
				log.log(Level.SEVERE, "Unable to get user: " + e.getMessage(), e);
			}
		}
		return result;
	}

	@Override
	public void storeServiceKey(String serviceKey, String userId, User.State state, Long time) {
		log.finer("storeServiceKey: " + userId);
		synchronized(this) {
			try (Connection conn = database.getConnection();
					PreparedStatement pstm = conn.prepareStatement("insert into " + servicekeyTableName + " values (?,?,?,?)")){
				pstm.setString(1, serviceKey);
				pstm.setString(2, userId);
				pstm.setString(4, state.name());
				if(database.isSQLite()) {
					pstm.setLong(3, time);
				}else {
					pstm.setTimestamp(3, new Timestamp(time));
				}
				pstm.executeUpdate();
				
				// Removes any entry already cached for this id, so getAuthenticationToken reads
				// the new row.
				serviceKeys.invalidate(serviceKey);
			} catch (SQLException e) {
				log.log(Level.SEVERE, "Unable to servickey user: " + e.getMessage(), e);
			}
		}
	}
	
	@Override
	public void updateLastActivity(String userId, String serviceKey) {
		log.finer("updateLastActivity: " + serviceKey);
		// The in-memory maps are updated before the flag is checked, so lookups in this object see
		// the new time even when nothing is persisted.
		Long now = new Date().getTime();
		lastActivityUser.put(userId, now);
		lastActivityServiceKey.put(serviceKey, now);
		if(persistLastUserAccess) {
			synchronized(this) {
				try {
					// The service key row and the user row are updated on separate connections
					// under one catch, so a failure on the first update skips the second.
					try (Connection conn = database.getConnection();
							PreparedStatement pstm = conn.prepareStatement("UPDATE " + servicekeyTableName + " SET lastactivity=? WHERE id = ?")){
						if(database.isSQLite()) {
							pstm.setLong(1, now);
						}else {
							pstm.setTimestamp(1, new Timestamp(now));
						}
						pstm.setString(2, serviceKey);
						pstm.executeUpdate();
					}
					try (Connection conn = database.getConnection();
							PreparedStatement pstm = conn.prepareStatement("UPDATE " + userTableName + " SET lastactivity=? WHERE id = ?")){
						if(database.isSQLite()) {
							pstm.setLong(1, now);
						}else {
							pstm.setTimestamp(1, new Timestamp(now));
						}
						pstm.setString(2, userId);
						pstm.executeUpdate();
					}
				} catch (SQLException e) {
					log.log(Level.SEVERE, "Unable to update service key user: " + e.getMessage(), e);
				}
			}
		}
	}

	@Override
	public ServiceKey getAuthenticationToken(String id) {
		log.finest("getAuthenticationToken: " + id);
		// Guava caches reject null keys, so a null id goes straight to the query. There, id = NULL
		// matches no row, and null comes back.
		if(id == null)
			return getServiceKeyFromDB(id);
		try {
			// The cast relies on the loader building DefaultServiceKey instances. A missing key
			// surfaces as InvalidCacheLoadException and is logged at FINER as an ordinary miss.
			DefaultServiceKey key = (DefaultServiceKey) serviceKeys.get(id, () -> getServiceKeyFromDB(id));
			// The merged time is written into the cached key, which is also the returned object,
			// so callers share that instance with the cache; in-memory 9000 and stored 7000 give
			// 9000.
			key.setLastActivity(Math.max(lastActivityServiceKey.getOrDefault(id, 0L), key.getLastActivity()));
			return key;
		} catch (ExecutionException e) {
			log.log(Level.SEVERE, "Error retrieving service key from database for key=" + id, e);
		}catch(CacheLoader.InvalidCacheLoadException e) {
			log.log(Level.FINER, "Could not find service key=" + id, e);
		}
		return null;
	}
	
	private ServiceKey getServiceKeyFromDB(String id) {
		log.fine("getServiceKey from DB: " + id);
		DefaultServiceKey result = null;
		synchronized (this) {
			try (Connection conn = database.getConnection();
					PreparedStatement pstm = conn.prepareStatement("SELECT * FROM " + servicekeyTableName + " WHERE id = ?")){
				pstm.setString(1, id);
				try (ResultSet res = pstm.executeQuery()){
					if (res.next()) {
						String userId = res.getString("userId");
						User.State state = User.State.valueOf(res.getString("state"));
						Long lastActivity;
						if(database.isSQLite()) {
							// As in the user loaders, a time recorded in memory takes the place of
							// the stored lastactivity.
							lastActivity = lastActivityServiceKey.containsKey(id) ? 
									lastActivityServiceKey.get(id) : res.getLong("lastactivity");
						}else {
							lastActivity = lastActivityServiceKey.containsKey(id) ? 
									lastActivityServiceKey.get(id) : res.getTimestamp("lastactivity").getTime();
						}
						result = new DefaultServiceKey(id, userId, state, lastActivity);
					}
				}
			} catch (SQLException e) {
				log.log(Level.SEVERE, "Unable to get servicekey: " + id, e);
			}
		}
		return result;
	}
	
	@Override
	public ServiceKey resetServiceKey(String serviceKey) {
		log.finer("resetServiceKey: " + serviceKey);
		ServiceKey result = null;
		synchronized(this) {
			try (Connection conn = database.getConnection();
					PreparedStatement pstm = conn.prepareStatement("UPDATE " + servicekeyTableName + " SET state=? WHERE id=?")){
				pstm.setString(1, User.State.INACTIVE.name());
				pstm.setString(2, serviceKey);
				pstm.executeUpdate();
				serviceKeys.invalidate(serviceKey);
				result = getAuthenticationToken(serviceKey);
			} catch (SQLException e) {
				log.log(Level.SEVERE, "Unable to reset servicekey: " + e.getMessage(), e);
			}
		}
		return result;
	}
	
	/**
	 * Revoked JWTs and per-user cut-offs are kept in the service key table under the reserved
	 * "jwt:" ids, with the expiry or cut-off time as last activity.
	 */
	@Override
	public void blacklistJti(String jti, String userId, long expiryMs) {
		// The expiry goes into the lastactivity column, which cleanupJwtBlacklist compares against
		// its bound. Blacklisting the same jti twice collides on the primary key, and the second
		// insert is only logged.
		storeServiceKey(JwtClaimNames.BLACKLIST_TOKEN_PREFIX + jti, userId, User.State.INACTIVE, expiryMs);
	}

	@Override
	public void writeUserCutoff(String userId, long cutoffMs) {
		// Delete-then-insert keeps a single cut-off row per user, because the prefixed id is the
		// primary key. Both steps run under one lock, so no other synchronized writer here can run
		// between them.
		String id = JwtClaimNames.BLACKLIST_CUTOFF_PREFIX + userId;
		synchronized(this) {
			try (Connection conn = database.getConnection();
					PreparedStatement pstm = conn.prepareStatement("DELETE FROM " + servicekeyTableName + " WHERE id = ?")){
				pstm.setString(1, id);
				pstm.executeUpdate();
			} catch (SQLException e) {
				log.log(Level.SEVERE, "Unable to replace user cut-off: " + e.getMessage(), e);
			}
			storeServiceKey(id, userId, User.State.INACTIVE, cutoffMs);
		}
	}

	@Override
	public List<BlacklistRow> loadJwtBlacklist() {
		List<BlacklistRow> rows = new LinkedList<>();
		// Collects every row whose id starts with BLACKLIST_PREFIX, decoding the time column into
		// epoch milliseconds per database type. This read does not take the lock.
		try (Connection conn = database.getConnection();
				PreparedStatement pstm = conn.prepareStatement("SELECT * FROM " + servicekeyTableName + " WHERE id LIKE ?")){
			pstm.setString(1, JwtClaimNames.BLACKLIST_PREFIX + "%");
			try (ResultSet res = pstm.executeQuery()){
				while (res.next()) {
					long time = database.isSQLite() ? res.getLong("lastactivity") : res.getTimestamp("lastactivity").getTime();
					rows.add(new BlacklistRow(res.getString("id"), res.getString("userId"), time));
				}
			}
		} catch (SQLException e) {
			log.log(Level.SEVERE, "Unable to load JWT blacklist: " + e.getMessage(), e);
		}
		return rows;
	}

	/**
	 * Revoked tokens expired at or before jtiCutoffMs are removed, and user cut-offs older than
	 * one token lifetime before it, as in Blacklist.gc.
	 */
	@Override
	public void cleanupJwtBlacklist(long jtiCutoffMs, long jwtLifetimeMs) {
		// For example, jtiCutoffMs 10,000 and jwtLifetimeMs 3,600 delete token rows with time up
		// to 10,000 and cut-off rows with time up to 6,400.
		deleteServiceKeysBefore(JwtClaimNames.BLACKLIST_TOKEN_PREFIX, jtiCutoffMs);
		deleteServiceKeysBefore(JwtClaimNames.BLACKLIST_CUTOFF_PREFIX, jtiCutoffMs - jwtLifetimeMs);
	}

	/**
	 * The comparison is inclusive, so a row whose time equals the bound is removed. The bound is
	 * passed as epoch milliseconds on SQLite and as a Timestamp elsewhere, matching how the rows
	 * were written.
	 */
	private void deleteServiceKeysBefore(String idPrefix, long time) {
		try (Connection conn = database.getConnection();
				PreparedStatement pstm = conn.prepareStatement("DELETE FROM " + servicekeyTableName + " WHERE id LIKE ? AND lastactivity <= ?")){
			pstm.setString(1, idPrefix + "%");
			if(database.isSQLite()) {
				pstm.setLong(2, time);
			}else {
				pstm.setTimestamp(2, new Timestamp(time));
			}
			pstm.executeUpdate();
		} catch (SQLException e) {
			log.log(Level.SEVERE, "Unable to clean up JWT blacklist: " + e.getMessage(), e);
		}
	}

	/**
	 * Adds the salt and role columns to tables built by getTableCreationStatements; existing users
	 * get an empty salt and role ADMIN. The SQLite variant writes ADD COLUMN literally with
	 * trailing semicolons, while the other variant leaves the $ADD COLUMN$ token in the text
	 * unchanged.
	 */
	private String[] getMigrate0To1() {
		switch(database.getDBType()) {
		case SQLITE:
			return new String[] {
					"ALTER TABLE " + userTableName + " ADD COLUMN salt "+getStringType()+";",
					"ALTER TABLE " + userTableName + " ADD COLUMN role "+getStringType()+";",
					"UPDATE " + userTableName + " SET salt = '';",
					"UPDATE " + userTableName + " SET role='ADMIN';"
			};
		default:
			return new String[] {
					"ALTER TABLE " + userTableName + " $ADD COLUMN$ salt "+getStringType(),
					"ALTER TABLE " + userTableName + " $ADD COLUMN$ role "+getStringType(),
					"UPDATE " + userTableName + " SET salt = ''",
					"UPDATE " + userTableName + " SET role='ADMIN'"
			};
		}
	}
	
	/**
	 * Rebuilds the user table with a UNIQUE constraint on externalsystemid by renaming, recreating
	 * and copying every row back. INSERT ... SELECT * depends on user_temp having the same seven
	 * columns in the same order after migration 1, and duplicate external ids in existing rows
	 * make the copy fail.
	 */
	private String[] getMigrate1To2() {
		switch(database.getDBType()) {
		case SQLITE:
			return new String[] {
					"ALTER TABLE " + userTableName + " RENAME TO user_temp;",
					"CREATE TABLE " + userTableName + "("
							+ "id "+getStringType()+" NOT NULL, "
							+ "password "+getStringType()+", "
							+ "externalsystemid "+getStringType()+" UNIQUE, "
							+ "lastactivity $TIMESTAMP$, "
							+ "state "+getStringType()+", "
							+ "salt "+getStringType()+", "
							+ "role "+getStringType()
							+ ", PRIMARY KEY (id) );",
					"INSERT INTO " + userTableName + " SELECT * FROM user_temp;",
					"DROP TABLE user_temp;",
			};
		default:
			return new String[] {
					"ALTER TABLE " + userTableName + " RENAME TO user_temp",
					"CREATE TABLE " + userTableName + "("
							+ "id "+getStringType()+" NOT NULL, "
							+ "password "+getStringType()+", "
							+ "externalsystemid "+getStringType()+" UNIQUE, "
							+ "lastactivity $TIMESTAMP$, "
							+ "state "+getStringType()+", "
							+ "salt "+getStringType()+", "
							+ "role "+getStringType()
							+ ", PRIMARY KEY (id) )",
					"INSERT INTO " + userTableName + " SELECT * FROM user_temp",
					"DROP TABLE user_temp"
			};
		}
	}
	
	@Override
	public String[] getTableCreationStatements() {
		return new String[] {
				"CREATE TABLE " + servicekeyTableName + "("
						+ "id "+getStringType()+" NOT NULL, "
						+ "userId "+getStringType()+" , "
						+ "lastactivity $TIMESTAMP$, "
						+ "state "+getStringType()+" , "
						+ "PRIMARY KEY (id) )",
				"CREATE TABLE " + userTableName + "(" 
						+ "id "+getStringType()+" NOT NULL, "
						+ "password "+getStringType()+", "
						+ "externalsystemid "+getStringType()+" , "
						+ "lastactivity $TIMESTAMP$, "
						+ "state "+getStringType()+", "
						+ "PRIMARY KEY (id) )",
		};
	}
	@Override
	public SortedMap<Integer, String[]> getMigrationStatements() {
		// Keys are the schema version each array reaches, and the TreeMap iterates them in
		// ascending order.
		TreeMap<Integer, String[]> map = new TreeMap<>();
		map.put(1, getMigrate0To1());
		map.put(2, getMigrate1To2());
		return map;
	}
	@Override
	public void cleanupUserHistory(Date until) {
		try {
			long t = until.getTime();
			try(Connection conn = database.getConnection();
					PreparedStatement pstm = conn.prepareStatement("DELETE FROM "+servicekeyTableName+" WHERE lastactivity < ?") ){
				pstm.setDate(1, new java.sql.Date(t));
				pstm.execute();
			}
			if(database.isSQLite()) {
				try(Connection conn = database.getConnection();
						PreparedStatement pstm = conn.prepareStatement("VACUUM") ){
					pstm.execute();
				}
			}
		} catch (SQLException e) {
			log.log(Level.SEVERE, "Unable to clean up violations history: " + e.getMessage(), e);
		}
	}
	@Override
	public String getResourceTypeId() {
		return "user";
	}
	
	/**
	 * Returns TEXT on SQLite and PostgreSQL; every other database type gets the $VARCHAR128$ token
	 * left inside the statement text.
	 */
	private String getStringType() {
		switch(database.getDBType()) {
		case SQLITE:
		case POSTGRES:
			return "TEXT";
		default:
			return "$VARCHAR128$";
		}
	}
}

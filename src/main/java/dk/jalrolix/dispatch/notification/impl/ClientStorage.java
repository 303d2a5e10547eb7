/*
 * Persists client registrations and per-user authentication tokens in SQL tables and drops
 * registrations whose stored timestamp is older than a configurable cutoff. Reading registrations
 * filters out expired rows and, if any were seen, deletes all expired rows afterwards. Every
 * method opens its own connection and only logs an SQLException instead of throwing it, so a
 * failed read returns an empty collection or null and a failed write is reported only in the log.
 */
package dk.jalrolix.dispatch.notification.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.core.database.SQLTableConfiguration;
import dk.jalrolix.dispatch.notification.ClientRegistration;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientStorage implements SQLTableConfiguration {

	private static final String NOTIFICATION_REGISTRATION_CUTOFF = "notificationRegistrationCutoffMin";
	/**
	 * The cutoff is in minutes; the default 24 * 60 = 1440 minutes is one day.
	 */
	private static final long NOTIFICATION_REGISTRATION_CUTOFF_DEFAULT = 24 * 60;
	private final Logger log = Logger.getLogger(ClientStorage.class.getName());
	private Database conn;
	/**
	 * Cutoff in minutes, read through getValue on every check.
	 */
	private final PropertySetValueMonitor<Long> cutoff;

	private final String[] tables = {
			"CREATE TABLE clientregistrations(" +
			"userid TEXT NOT NULL, " +
			"devicetype TEXT NOT NULL, " +
			"token TEXT NOT NULL," +
			"PRIMARY KEY (userid, token))",
			"CREATE TABLE authentication(" +
					"userid TEXT NOT NULL, " +
					"clientloginauth TEXT NOT NULL, " +
					"PRIMARY KEY (userid))"
	};

	/**
	 * Schema step 1 adds the versiondate column and stamps existing rows with the current time in
	 * milliseconds (SQLite epoch seconds times 1000), so no old row counts as expired right after
	 * migrating.
	 */
	private final String[] migrate_0To1 = new String[] {
			"ALTER TABLE clientregistrations ADD COLUMN versiondate $TIMESTAMP$;",
			"UPDATE clientregistrations SET versiondate = strftime('%s', 'now') * 1000;",
	};

	public ClientStorage(Database conn, PropertyService propertyService) {
		this.conn = conn;
		cutoff = PropertySetValueMonitor.getLongValueMonitor(propertyService, "serverconfiguration", NOTIFICATION_REGISTRATION_CUTOFF, NOTIFICATION_REGISTRATION_CUTOFF_DEFAULT);
	}

	public boolean beforeCutoff(Date d) {
		return beforeCutoff(d.getTime());
	}

	/**
	 * Compares against now minus the cutoff in milliseconds: with 1440 minutes the limit is now
	 * minus 86,400,000 ms, so a timestamp more than one day old returns true.
	 */
	public boolean beforeCutoff(long t) {
		long cutoff = System.currentTimeMillis() -
				this.cutoff.getValue() * 60 * 1000;
		return t < cutoff;
	}

	private Database getDatabase() {
		return conn;
	}

	public Collection<ClientRegistrationImpl> getClientRegistrations(String userid) {
		Collection<ClientRegistrationImpl> result = new LinkedList<>();
		boolean cleanupRegistrations = false;
		// A null userid selects every registration.
		String sql = userid != null
				? "SELECT * FROM clientregistrations WHERE userid = ?"
		: "SELECT * FROM clientregistrations";
		try (Connection conn = getDatabase().getConnection();
				PreparedStatement pstm = conn.prepareStatement(sql);
		) {
			if (userid != null) {
				pstm.setString(1, userid);
			}
			try (ResultSet res = pstm.executeQuery();) {
				while (res.next()) {
					// The registration timestamp comes from versiondate; lastRequest stays null.
					ClientRegistrationImpl c = new ClientRegistrationImpl(
							res.getString("userid"), res.getString("devicetype")
							, res.getString("token"), res.getDate("versiondate"));
					// Expired rows are left out of the result and only flagged; the delete runs
					// after the connection and result set are closed.
					if (beforeCutoff(c.getRegistrationTimestamp())) {
						cleanupRegistrations = true;
					} else
						result.add(c);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.severe("Unable to get customer: " + e.getMessage());
		}
		if (cleanupRegistrations)
			cleanupClientRegistrations();
		return result;
	}

	public void cleanupClientRegistrations() {
		// Recomputes the limit the same way as beforeCutoff and deletes every older row in one
		// statement.
		long cutoff = System.currentTimeMillis() -
				this.cutoff.getValue() * 60 * 1000;
		try (Connection conn2 = getDatabase().getConnection();
				PreparedStatement pstm2 = conn2.prepareStatement( "DELETE FROM clientregistrations WHERE versiondate < ?")){
			pstm2.setDate(1, new java.sql.Date(cutoff));
			pstm2.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			log.severe("Unable to cleanup registrations: "
					+ e.getMessage());
		}
	}

	public Collection<ClientRegistrationImpl> getAllClientRegistrations() {
		return getClientRegistrations(null);
	}

	/**
	 * Deletes any row with the same token first so each token maps to one row, then inserts. The
	 * insert lists no columns, so it relies on the table order userid, devicetype, token,
	 * versiondate after migration 1; the registration timestamp must be non-null.
	 */
	public void storeClientRegistration(ClientRegistration c) {
		deleteByToken(c.getToken());
		try (Connection conn = getDatabase().getConnection();
				PreparedStatement pstm = conn.prepareStatement(
						"insert into clientregistrations values (?,?,?,?)");) {
			pstm.setString(1, c.getUserid());
			pstm.setString(2, c.getDeviceType());
			pstm.setString(3, c.getToken());
			pstm.setTimestamp(4, new Timestamp(c.getRegistrationTimestamp()
					.getTime()));
			pstm.executeUpdate();
			log.info("Client registered " + c);
		} catch (SQLException e) {
			log.log(Level.SEVERE, "Unable to store client registration " + c, e);
		}
	}

	/**
	 * Removes every registration with this token, whatever the user.
	 */
	public void deleteByToken(String token) {
		try (Connection conn = getDatabase().getConnection();
				PreparedStatement pstm = conn.prepareStatement(
						"delete from clientregistrations where token = ?");) {
			pstm.setString(1, token);
			pstm.executeUpdate();
			log.info("Token deleted " + token);
		} catch (SQLException e) {
			log.log(Level.SEVERE, "Unable to delete token " + token, e);
		}
	}

	/**
	 * Removes all of a user's registrations for one device type, whatever the token.
	 */
	public void deleteByUser(String userid, String devicetype) {
		try (Connection conn = getDatabase().getConnection();
				PreparedStatement pstm = conn.prepareStatement(
						"delete from clientregistrations where userid = ? AND devicetype = ?");) {
			pstm.setString(1, userid);
			pstm.setString(2, devicetype);
			pstm.executeUpdate();
		} catch (SQLException e) {
			log.log(Level.SEVERE, "Unable to delete userid " + userid, e);
		}
	}

	/**
	 * Returns null when the user has no row or the query fails; userid is the primary key, so the
	 * loop sees at most one row.
	 */
	public String loadAuthToken(String userid) {
		String result = null;
		try (Connection conn = getDatabase().getConnection();
				PreparedStatement pstm = conn.prepareStatement(
						"SELECT * FROM authentication WHERE userid = ?");) {
			pstm.setString(1, userid);
			try (ResultSet res = pstm.executeQuery();) {
				while (res.next()) {
					result = res.getString("clientloginauth");
				}
			}
		} catch (SQLException e) {
			log.log(Level.SEVERE, "Unable to retrieve clientloginauth token from database", e);
		}
		return result;
	}

	/**
	 * Update the authentication token for the given user.
	 *
	 * @param userid
	 * 					 User whose token is updated.
	 * @param updatedAuthToken
	 * 					 Updated authentication token.
	 */
	public void updateAuthToken(String userid, String updatedAuthToken) {
		// Changes nothing when the user has no authentication row; insertAuthToken creates one.
		try (Connection conn = getDatabase().getConnection();
				PreparedStatement pstm = conn.prepareStatement(
						"UPDATE authentication SET clientloginauth=? WHERE userid=?");) {
			pstm.setString(1, updatedAuthToken);
			pstm.setString(2, userid);
			pstm.executeUpdate();
		} catch (SQLException e) {
			log.log(Level.SEVERE, "Unable to update clientloginauth " + e.getMessage(), e);
		}
	}

	/**
	 * Fails and is only logged when the user already has a row, since userid is the primary key.
	 */
	public void insertAuthToken(String userid, String updatedAuthToken) {
		try (Connection conn = getDatabase().getConnection();
				PreparedStatement pstm = conn.prepareStatement(
						"INSERT INTO authentication VALUES (?,?)");) {
			pstm.setString(1, userid);
			pstm.setString(2, updatedAuthToken);
			pstm.executeUpdate();
		} catch (SQLException e) {
			log.log(Level.SEVERE, "Unable to insert clientloginauth " + e.getMessage(), e);
		}
	}

	@Override
	public String[] getTableCreationStatements() {
		return tables;
	}

	@Override
	public SortedMap<Integer, String[]> getMigrationStatements() {
		// Keys are schema versions reached by running the mapped statements; only version 1
		// exists.
		TreeMap<Integer, String[]> map = new TreeMap<>();
		map.put(1, migrate_0To1);
		return map;
	}

	@Override
	public String getResourceTypeId() {
		return "authentication";
	}
}

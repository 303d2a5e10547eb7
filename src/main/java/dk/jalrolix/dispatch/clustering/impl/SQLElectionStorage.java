/*
 * Keeps the election as one row (job_id 1) in a "leader_election" table and claims or renews
 * leadership with a single conditional UPDATE. The table statements create the row. An election
 * succeeds when the UPDATE touches that row. reset makes the row look expired and owned by no
 * node. The SQL text is built per dialect: Oracle, PostgreSQL, or otherwise SQLite.
 */
package dk.jalrolix.dispatch.clustering.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.core.database.SQLTableConfiguration;
import dk.jalrolix.dispatch.clustering.ElectionStorage;
import dk.jalrolix.dispatch.clustering.NodeIdentifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Leader election based on a shared SQL database.
 *
 */
public class SQLElectionStorage implements ElectionStorage, SQLTableConfiguration {

	private static final Logger log = Logger.getLogger(SQLElectionStorage.class.getName());
	
	private final Duration ttl;
	private final Database db;
	
	public SQLElectionStorage(Database db, Duration ttl) {
		this.db = db;
		this.ttl = ttl;
	}
	
	@Override
	public Duration getTTL() {
		return ttl;
	}
	
	@Override
	public boolean attemptElection(final NodeIdentifier node) {
		boolean leader = false;
		String timestamp;
		if(db.isOracle()) {
			// The expiry cutoff is now minus the TTL. Oracle and PostgreSQL take the TTL as a
			// bound parameter, while the SQLite branch writes whole seconds into the SQL.
			timestamp = getTimestamp() + " - NUMTODSINTERVAL( ?, 'SECOND' )";
		} else if(db.isPostgreSQL()){
			timestamp = getTimestamp() + " - ?::INTERVAL SECOND";
		} else { //SQLite
			timestamp = "datetime(current_timestamp, '-" + ttl.getSeconds() + " seconds')";
		}
		
		// The row is taken when this node already owns it, which renews leadership, or when its
		// last activity is older than the cutoff. In both cases the same statement refreshes the
		// timestamp.
		final String queryString = "UPDATE \"leader_election\"\n" +
				"SET \"job_id\" = 1, \"node_id\" = ?, \"last_seen_active\" = " + getTimestamp() + "\n" +
				"WHERE \"job_id\" = 1 AND (\"node_id\" = ? OR (\"last_seen_active\" < " + timestamp + "))";
		
		try (Connection conn = db.getConnection();
				PreparedStatement stmt = conn.prepareStatement(queryString);) {
			
			stmt.setString(1, node.toString());
			stmt.setString(2, node.toString());
			
			// Oracle & PostgreSQL: Use interval added as parameter
			if(db.isOracle()) {
				// Oracle gets fractional seconds; a 20 s TTL becomes 20.0.
				stmt.setDouble(3, ttl.toMillis()/1000.0);
			} else if(db.isPostgreSQL()) {
				// PostgreSQL gets a string, because getNano()/1000 gives microseconds. A 20 s TTL
				// becomes "20.0", and 1.5 s becomes "1.500000".
				stmt.setString(3, ttl.getSeconds() + "." + ttl.getNano()/1000);
			}
			
			// The update will try to update and return the number of rows affected
			// A return > 0 indicates that a leader update was successful and the current node is
			// the leader.
			int res = stmt.executeUpdate();
			// Any affected row means this node now holds or has renewed leadership; zero rows
			// means another node holds a live lease.
			if(res > 0) leader = true;
		} catch (Exception e) {
			log.log(Level.WARNING, "Error electing leader", e);
			// Errors are logged and reported as not elected, the same result as losing the
			// election.
			return false;
		}
		
		return leader;
	}

	@Override
	public String[] getTableCreationStatements() {
		String timestamp;
		if(db.isSQLite()) {
			timestamp = "datetime(current_timestamp , '-" + ttl.getSeconds() + " seconds')";
		} else {
			// The seed row's timestamp lies one TTL in the past and its owner is 'unknown', so
			// shortly after creation the row already counts as expired and the first attempt can
			// claim it.
			timestamp = getTimestamp() + " - interval '" + ttl.getSeconds() + "." + ttl.getNano()/1000 + "' second";
		}
		
		String[] tables = {"CREATE TABLE \"leader_election\" (\n" + 
				"	\"job_id\" SMALLINT NOT NULL, \n" + 
				"	\"node_id\" VARCHAR(128) NOT NULL,\n" + 
				"	\"last_seen_active\" TIMESTAMP WITH TIME ZONE,\n" + 
				"  PRIMARY KEY (\"job_id\")\n" + 
				"	)", 
				"INSERT INTO \"leader_election\" (\"job_id\", \"node_id\", \"last_seen_active\")\n" + 
				"VALUES (1, 'unknown', " + timestamp + ")"};

		return tables;
	}

	@Override
	public SortedMap<Integer, String[]> getMigrationStatements() {
		// Returns an empty map, so the table has no schema migrations.
		SortedMap<Integer, String[]> map = new TreeMap<>();
		return map;
	}

	@Override
	public String getResourceTypeId() {
		return "leader_election";
	}

	@Override
	public ElectionStorage reset() {
		// Backdates last_seen_active by one TTL and sets the owner to 'unknown', so the next
		// attempt by any node can win. Failures are only printed, and the method returns this
		// either way.
		try (Connection conn = db.getConnection();
				PreparedStatement stmt = conn.prepareStatement("UPDATE \"leader_election\" " + 
						"SET \"job_id\" = 1, \"node_id\" = 'unknown', \"last_seen_active\" = " + 
						getTimestamp() + " - " + (db.isOracle() ? "NUMTODSINTERVAL( ?, 'SECOND' )" : "?::INTERVAL SECOND")); ) {
			
			// Oracle & PostgreSQL: Use interval added as parameter
			if(db.isOracle()) {
				stmt.setDouble(1, ttl.toMillis()/1000.0);
			} else {
				stmt.setString(1, ttl.getSeconds() + "." + ttl.getNano()/1000);
			}
			
			stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	private String getTimestamp() {
		// Oracle uses systimestamp for the current time; the other databases use
		// current_timestamp.
		return db.isOracle() ? "systimestamp" : "current_timestamp";
	}

}

/*
 * Connects leader election to a dedicated SQL database. The constructor opens the
 * "CLUSTER_SERVICE" connection, activates the election table through the database service, names
 * the node and starts periodic elections at once. The ClusterService methods delegate to the
 * shared-storage election, and stop shuts it down.
 */
package dk.jalrolix.dispatch.clustering.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.clustering.ClusterService;
import dk.jalrolix.dispatch.clustering.NodeIdentifier;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.au.perpos.core.database.DatabaseService;
import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.ValueEventArgs;

import java.time.Duration;
import java.util.UUID;

/**
 * Cluster configuration using leader election through a shared SQL database.
 * 
 *
 */
public final class SQLBasedClusterService implements ClusterService {
	
	private static final String CLUSTER_DB_NAME = "CLUSTER_SERVICE";
	
	private final static String CLUSTER_NAME_FORMAT = "%s@%s";

	private final SharedStorageClusterService cluster;
	
	public SQLBasedClusterService(DatabaseService databaseService, PropertyService propertyService, 
			Duration ttl, int refreshRate) {
		
		Database db = SQLDatabaseFactory.getConnection(CLUSTER_DB_NAME, propertyService);
		SQLElectionStorage electionStorage = new SQLElectionStorage(db, ttl);
		// Activation receives the storage, which also describes the leader_election table, before
		// any election runs.
		databaseService.activate(electionStorage, db);
		
		// The node name joins the configured name (default "1") with a random UUID, as in "1@"
		// followed by the UUID, so two nodes with the same configured name still differ.
		String nodeName = String.format(CLUSTER_NAME_FORMAT, 
				propertyService.getEnvironmentPropertyUtils().getString("dk.jalrolix.dispatch.clustering.nodename", "1"),
				UUID.randomUUID());
		
		this.cluster = new SharedStorageClusterService(propertyService, 
				electionStorage, new NodeIdentifier(nodeName));
		
		this.cluster.start(refreshRate);
	}
	
	@Override
	public NodeIdentifier getNodeId() {
		return cluster.getNodeId();
	}

	@Override
	public boolean isLeader() {
		return cluster.isLeader();
	}

	@Override
	public Event<EventHandler<ValueEventArgs<Boolean>>> leaderChanged() {
		return cluster.leaderChanged();
	}
	
	public void stop() {
		// Passing true waits for the timer to finish, then runs one final election. That election
		// marks this node as no longer leader and notifies listeners.
		this.cluster.stop(true);
	}
}

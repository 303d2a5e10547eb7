/*
 * A server module that decides how this node takes part in leader election, then forwards every
 * ClusterService call to that choice. The services are bound first. activate reads the TTL,
 * refresh rate and cluster mode from environment properties, then from the "serverconfiguration"
 * resource. It then builds either the SQL-backed election or a node that is always leader.
 * deactivate stops the SQL election, and getStatus and isHealthy report to monitoring.
 */
package dk.jalrolix.dispatch.clustering.impl;

import dk.jalrolix.dispatch.basis.MonitorableService;
import dk.jalrolix.dispatch.clustering.ClusterService;
import dk.jalrolix.dispatch.clustering.NodeIdentifier;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.au.perpos.core.database.DatabaseService;
import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.ValueEventArgs;

import java.time.Duration;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base that can register and maintain a cluster configuration using a
 * SQL storage.
 * 
 *
 */
public class ClusterServiceOSGi implements ClusterService, MonitorableService, ServerModule {

	private static final Logger log = Logger.getLogger(ClusterServiceOSGi.class.getName());

	private static final String CLUSTER_TTL = "cluster.ttl";

	private static final String CLUSTER_REFRESH = "cluster.refreshratems";

	private static final String CLUSTER_CLUSTER_MODE = "cluster.clustermode";

	private DatabaseService databaseService;

	private PropertyService propertyService;

	private Duration ttl;

	private int clusterRefreshRate;

	private ClusterService cluster;

	@Override
	public void activate() {
		// Default
		PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
		// The defaults are a 20-second TTL and a 1000 ms refresh rate, unless the environment sets
		// other values.
		ttl = Duration.ofSeconds(propertyUtils.getInt("dk.jalrolix.dispatch.clustering.ttl", 20));
		clusterRefreshRate = propertyUtils.getInt("dk.jalrolix.dispatch.clustering.refreshratems", 1000);

		// Try to read configuration
		PropertySet configuration = propertyService.getResource("serverconfiguration");
		// A stored configuration overrides the environment value. It is read as whole seconds, so
		// "30" gives a 30-second TTL, and a non-numeric value makes parseInt throw out of
		// activate.
		if (configuration != null && configuration.getProperty(CLUSTER_TTL) != null) {
			ttl = Duration.ofSeconds(Integer.parseInt(configuration.getProperty(CLUSTER_TTL)));
		}
		if (configuration != null && configuration.getProperty(CLUSTER_REFRESH) != null) {
			clusterRefreshRate = Integer.parseInt(configuration.getProperty(CLUSTER_REFRESH));
		}
		boolean useLeaderElection = propertyUtils.getBoolean("dk.jalrolix.dispatch.clustering.clustermode", true);
		// The stored setting is read only when the environment leaves cluster mode on. It can turn
		// election off but cannot turn on what the environment disabled.
		if (useLeaderElection && configuration != null && configuration.getProperty(CLUSTER_CLUSTER_MODE) != null) {
			useLeaderElection = Boolean.parseBoolean(configuration.getProperty(CLUSTER_CLUSTER_MODE));
			log.info("Reading leader election configuration from properties");
		}

		if (useLeaderElection) {
			// The refresh rate must stay below the TTL in milliseconds, or the election start
			// rejects it; with the defaults, 1000 is below 20000.
			cluster = new SQLBasedClusterService(databaseService, propertyService, ttl, clusterRefreshRate);
			log.info("Leader election started");
		} else {
			cluster = new NoOpClusterService();
			log.info("Leader election disabled");
		}
	}

	@Override
	public void deactivate() {
		// Only the SQL variant has a timer to stop; the always-leader variant needs no shutdown.
		if (cluster != null && cluster instanceof SQLBasedClusterService) {
			log.info("Deactivating cluster service");
			((SQLBasedClusterService) cluster).stop();
		}
	}

	protected void bindDatabaseService(DatabaseService databaseService) {
		this.databaseService = databaseService;
	}

	protected void bindPropertyService(PropertyService propertyService) {
		this.propertyService = propertyService;
	}

	@Override
	public JSONObject getStatus() {
		JSONObject status = new JSONObject();
		try {
			// These values come through the delegate, so getStatus, like the three ClusterService
			// methods below, needs activate to have run first.
			status.put("node", this.getNodeId());
			status.put("isLeader", this.isLeader());
			status.put("ttl", ttl.toString());
			status.put("clusterRefreshRate", clusterRefreshRate);
			return status;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isHealthy() {
		// Only checks that both services were bound; it does not look at the election state.
		return databaseService != null && propertyService != null;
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
}

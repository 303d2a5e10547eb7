/*
 * A single-node cluster in which this node is always leader. Its identifier is created once per
 * instance. The leaderChanged event is never raised here, since leadership cannot change.
 */
package dk.jalrolix.dispatch.clustering.impl;

import dk.jalrolix.dispatch.clustering.ClusterService;
import dk.jalrolix.dispatch.clustering.NodeIdentifier;
import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.EventHandlerCollection;
import dk.au.perpos.core.events.ValueEventArgs;

/**
 * Cluster configuration where this node is always the leader.
 * 
 *
 */
public class NoOpClusterService implements ClusterService {

	private final NodeIdentifier nodeId;
	private final Event<EventHandler<ValueEventArgs<Boolean>>> leaderChanged = new EventHandlerCollection<>();

	public NoOpClusterService() {
		// NodeIdentifier's no-argument constructor supplies the id, which stays fixed for the life
		// of this object.
		nodeId = new NodeIdentifier();
	}

	@Override
	public NodeIdentifier getNodeId() {
		return nodeId;
	}

	@Override
	public boolean isLeader() {
		return true;
	}

	@Override
	public Event<EventHandler<ValueEventArgs<Boolean>>> leaderChanged() {
		return leaderChanged;
	}
}

package dk.jalrolix.dispatch.clustering;

import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.ValueEventArgs;

/**
 * Tells whether this node is the cluster leader and reports each change to listeners.
 */
public interface ClusterService {
	
	/**
	 * Return a unique identifier for this node.
	 */
	NodeIdentifier getNodeId();
	
	/**
	 * Is this node the elected leader?
	 */
	boolean isLeader();
	
	/**
	 * Return an event indicating if isLeader has changed.
	 */
	Event<EventHandler<ValueEventArgs<Boolean>>> leaderChanged();

}

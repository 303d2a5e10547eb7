package dk.jalrolix.dispatch.clustering;

import java.time.Duration;

public interface ElectionStorage {
	
	/**
	 * How long a leadership stays valid without renewal. SharedStorageClusterService requires its
	 * refresh rate to be below this and treats older rounds as stale.
	 */
	Duration getTTL();
	
	/**
	 * Attempt to elect the node with the given name as the current leader.
	 * 
	 * If another active leader already exists then nothing is done. If the
	 * given node is the current leader its leadership is renewed.
	 * 
	 * This method should distinguish between valid failures (ie. database is not available)
	 * and an unsuccessful election (ie. other node is elected)
	 * 
	 * In the case of a valid error the method should return false but also do nothing
	 * that will make any other node become the new leader.
	 * 
	 * @param node
	 */
	boolean attemptElection(NodeIdentifier node);
	
	/**
	 * Reset the cluster leader to an unknown state
	 */
	ElectionStorage reset();
		
}

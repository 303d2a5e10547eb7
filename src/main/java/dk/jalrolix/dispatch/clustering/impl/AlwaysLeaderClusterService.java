/*
 * Cluster service whose isLeader always returns true, inheriting every other behavior from
 * NoOpClusterService.
 */
package dk.jalrolix.dispatch.clustering.impl;

public class AlwaysLeaderClusterService extends NoOpClusterService {
	@Override
	public boolean isLeader() {
		return true;
	}
}

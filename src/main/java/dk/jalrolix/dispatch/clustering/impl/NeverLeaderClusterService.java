/*
 * Cluster service whose isLeader always returns false, inheriting every other behavior from
 * NoOpClusterService.
 */
package dk.jalrolix.dispatch.clustering.impl;

public class NeverLeaderClusterService extends NoOpClusterService {
	@Override
	public boolean isLeader() {
		return false;
	}
}

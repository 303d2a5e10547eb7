/*
 * Contract for services that report how many times their cache has been cleaned.
 */
package dk.jalrolix.dispatch.basis;

public interface CachedService {

	public long getCacheCleanedCounter();

}

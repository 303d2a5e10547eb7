/*
 * Declares a cache of resources keyed by resource id, with loader-backed lookup, in-place update,
 * invalidation by key or by predicate, and a size limit with expiry after access.
 */
package dk.jalrolix.dispatch.database;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;

public interface ResourceCache<R> {

	public long size();

	public boolean isDisabled();

	public boolean unlimitedCache();

	public R get(String resourceId);
	
	public R get(String resourceId, Callable<? extends R> loader);
	
	public void update(R r, Consumer<R> updater);
	
	public void invalidate(String key);
	
	public void invalidate(Predicate<R> predicate);

	public void setSizeLimit(int size, Duration expireAfterAccess);
	
	public void clear();

	public double getSizeLimit();

}

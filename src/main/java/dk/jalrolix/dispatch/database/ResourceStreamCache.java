/*
 * Holds resource versions ordered by modification time, with earliestTimestamp marking where the
 * held range becomes complete. A request is served from memory when that range covers it.
 * Otherwise fetchResources loads from storage from the later of since and now minus ttl, adding
 * each resource, and then widens the complete range if no cleanup ran meanwhile. addResource
 * inserts versions that are not already held and warns when a changed one arrives later than the
 * lookback allows. cleanup evicts versions older than ttl at most every half ttl. Results are
 * filtered by group only after retrieval, and dateFilter.setActual reports the start actually
 * used.
 */
package dk.jalrolix.dispatch.database;

import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ResourceStreamCache<R extends AbstractResource> {
	
	protected final Logger log;

	/**
	 * Ordered and compared by modified time and then version, so each distinct version of a
	 * resource is a separate entry. The one-argument time form is a probe used only as a range
	 * bound.
	 */
	private class Item implements Comparable<Item> {
		private final R r;
		private final Version version;
			
		public Item(R r) {
			this.r = r;
			this.version = r.getVersion();
		}
		
		public Item(long timestamp) {
			this.r = null;
			this.version = Version.getNullVersion(new Date(timestamp));
		}
		
		public R getResource() {
			return r;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;		
			result = prime * result + version.getModified().hashCode();
			result = prime * result + version.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof ResourceStreamCache.Item && compareTo((Item)other) == 0;
		}

		public int compareTo(Item other) {
			int c = version.getModified().compareTo(other.version.getModified());
			return c != 0 ? c : version.compareTo(other.version);
		}
	}
	
	TreeSet<Item> cache = new TreeSet<>();
	
	private ReadWriteLock lock = new ReentrantReadWriteLock(true);

	/**
	 * Long.MAX_VALUE means no range is complete until a fetch finishes.
	 */
	private long earliestTimestamp = Long.MAX_VALUE;
	private long latestTimestamp = 0;
	private final long ttl;
	private final int size;
	private int resourceStreamLookback;
	private long lastCleanup;

	public ResourceStreamCache(long ttl, int size, int resourceStreamLookback, String sourceTypeId) {
		this.ttl = ttl;
		this.size = size;
		this.resourceStreamLookback = resourceStreamLookback;
		this.log = Logger.getLogger(getClass().getName() + "." + sourceTypeId);
	}
	
	private static long getDuration(long since) {
		return new Date().getTime() - since;
	}

	
	private Stream<R> fetchResources(ResourcesStorageInterface<R> database, ResourceFilter.DateResourceFilter dateFilter) {
		long sinceVersion = dateFilter.getDate().getTime();
		// Snapshot taken before loading and compared at the end, to detect a cleanup that may have
		// evicted part of the load.
		long lastCleanup = this.lastCleanup;
		final long now = new Date().getTime();
		final long cutoff = ttl == 0 ? 0 : now - ttl;
		// Never fetches further back than ttl, and a ttl of 0 sets no limit. For example, with now
		// 1000000, ttl 600000 and since 100000, the fetch starts at 400000.
		Date adjustedDate = new Date(Math.max(cutoff, sinceVersion));
		// Tells the caller the start that was actually used.
		dateFilter.setActual(adjustedDate);
	
		List<R> fetched = database.getResourcesAsStream(new ResourceFilter.DateResourceFilter(adjustedDate), 0, null, null, null)
			.peek(r -> {
				// Added as unchanged, so historic rows raise no lookback warning. Resources are
				// added before the window is marked complete.
				addResource(r, false, cutoff);
			})
			.collect(Collectors.toList());
		
		long duration = getDuration(now);
		log.log(Level.INFO, "operation=fetch, sinceVersion="+sinceVersion+", cutoff="+cutoff+", duration="+duration);		
		
		lock.writeLock().lock();
		try {
			if (this.lastCleanup == lastCleanup) {
				// Only update if no cleanup has happened since the fetch started
				this.earliestTimestamp = Math.min(earliestTimestamp, Math.max(sinceVersion, cutoff));
				log("fetchCompleted", duration, Level.INFO);
			} else {
				log("fetchInterupted", duration, Level.INFO);			
			}
		} finally {
			lock.writeLock().unlock();
		}
		
		return fetched.stream();
	}
	
	private boolean hasResource(Item item) {
		lock.readLock().lock();
		try {
			return cache.contains(item);
		} finally {
			lock.readLock().unlock();
		}
	}

	public void addResource(R r, boolean changed) {
		// For example, with a cutoff of 400000 and earliestTimestamp 300000, a version at 350000
		// is kept and one at 250000 is dropped.
		addResource(r, changed, new Date().getTime() - ttl);
	}
		
	private void addResource(R r, boolean changed, long cutoff) {
		long myTime = r.getVersion().getModified().getTime();
		if (myTime < Math.min(cutoff, this.earliestTimestamp)) {
			return;
		}
		// A version already held is skipped under the read lock, without taking the write lock.
		if (hasResource(new Item(r))) {
			return;
		}
		lock.writeLock().lock();
		try {
			if (changed && myTime < latestTimestamp - resourceStreamLookback) {
				log.log(Level.WARNING, "Resource update delay exceeds resource stream lookback, delay="+(latestTimestamp - myTime));
			}
			latestTimestamp = Math.max(latestTimestamp, myTime);
			cache.add(new Item(r));
			log("addResource", 0, Level.FINEST);
		} finally {
			lock.writeLock().unlock();
		}
		// Runs after the write lock is released, because cleanup takes that lock itself.
		cleanup(cutoff);
	}

	/**
	 * Returns resources since timestamp in dateFilter, if a complete set stored in cache.
	 * Returns null, if a complete set cannot be expected to be stored in cache.
	 */
	private List<R> getResources(ResourceFilter.DateResourceFilter dateFilter) {
		lock.readLock().lock();
		try {
			long sinceVersion = dateFilter.getDate().getTime();
			long now = new Date().getTime();
			long nextCutoff = ttl == 0 ? 0 : now - ttl;
			// For example, with earliestTimestamp 300000: a request from 500000 is served as
			// asked. A request from 200000 is served from 300000 if now minus ttl is at least
			// 300000, since nothing older is kept anyway. Otherwise null is returned and the
			// caller fetches.
			boolean withinCurrentWindow = this.earliestTimestamp <= sinceVersion;
			boolean withinNextWindow = this.earliestTimestamp <= nextCutoff;
			if (withinCurrentWindow) {
				dateFilter.setActual(new Date(sinceVersion));
				return cache.tailSet(new Item(sinceVersion)).stream().map(Item::getResource).collect(Collectors.toList());
			} else if (withinNextWindow) {
				dateFilter.setActual(new Date(earliestTimestamp));
				return cache.tailSet(new Item(earliestTimestamp)).stream().map(Item::getResource).collect(Collectors.toList());
			} else {
				return null;
			}	
		} finally {
			lock.readLock().unlock();		
		}	
	}

	/**
	 * First asks cache for resources since dateFilter. If this fails (cache is not guaranteed to contain a complete set),
	 * ask storage for resources. All fetched resources are added to cache.
	 */
	public List<R> getResources(ResourceFilter.DateResourceFilter dateFilter, ResourcesStorageInterface<R> database, ResourceFilter.ResourceGroupFilter resourceGroupFilter) {
		List<R> list = getResources(dateFilter);
		Stream<R> stream = list == null ? fetchResources(database, dateFilter) : list.stream();
		// Filtering happens after retrieval, so the cache itself keeps resources of every group.
		List<R> result = stream
		.filter(r -> ResourceGroupUtil.filterAcceptsResources(r, resourceGroupFilter.getGroups()))
		.collect(Collectors.toList());
		// Passing now means the eviction bound is simply now minus ttl.
		cleanup(new Date().getTime());
		return result;
	}	

	private void cleanup(long sinceVersion) {
		if (ttl == 0) {
			return;
		}
		long now = new Date().getTime();
		// For example, with ttl 600000 this runs at most every 300000 ms, and only when at least
		// size versions are held.
		if (this.lastCleanup >= now - ttl / 2 || cache.size() < size) {
			return;
		}
		lock.writeLock().lock();
		try {
			if (this.lastCleanup >= now - ttl / 2) {
				return;
			}
			// For example, with now 1000000, ttl 600000 and sinceVersion 900000, versions before
			// 400000 are evicted.
			long newEarliestTimestamp = Math.min(now - ttl, sinceVersion);
			List<Item> removeThese = cache.headSet(new Item(newEarliestTimestamp)).stream().collect(Collectors.toList());
			removeThese.forEach(cache::remove);
			// Math.max only moves the complete range later, to match what was evicted.
			this.earliestTimestamp = Math.max(newEarliestTimestamp, earliestTimestamp);
			this.lastCleanup = now;
			log("cleanup", getDuration(now), Level.INFO);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Every caller holds the write lock, so the size and timestamp it logs are consistent.
	 */
	private void log(String operation, long duration, Level level) {
		log.log(level, "operation="+operation+", earliestTimestamp="+earliestTimestamp+", cacheSize="+cache.size()+", duration="+duration);
	}
}

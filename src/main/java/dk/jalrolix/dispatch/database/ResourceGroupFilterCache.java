/*
 * Answers which resource ids in given resource groups have changed since a timestamp. Each group
 * has a bucket of items ordered by modification time. addResource, under a write lock, records the
 * current item per resource, drops the resource's previous item from its old groups' buckets and
 * adds the new item to each of its groups. getResourceIds merges the tails of the requested
 * buckets under a read lock. cleanup evicts old items at most every half ttl, and
 * earliestTimestamp marks how far back the cache claims to be complete.
 */
package dk.jalrolix.dispatch.database;

import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionResourceId;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ResourceGroupFilterCache {
	
	protected final Logger log;

	/**
	 * Resources whose groups are null are filed under this key, so filters that accept empty
	 * groups can still find them.
	 */
	private static final String NO_RESOURCE_GROUPS_DUMMY_ID = "@@@@@";

	/**
	 * Items order by modified time and then by version, and equality uses the same comparison. So
	 * two items with the same version are one set element whatever their id.
	 */
	private class Item implements Comparable<Item> {
		private final String id;
		private final Version version;
		private final String resourceGroups;
		
		public Item(Version version, String id, String resourceGroups) {
			this.id = id;
			this.version = version;
			this.resourceGroups = resourceGroups;
		}
			
		/**
		 * A probe item holding only a time, used as the bound for tailSet and headSet.
		 */
		public Item(long timestamp) {
			this.version = Version.getNullVersion(new Date(timestamp));
			this.id = null;
			this.resourceGroups = null;
		}
		
		public String getId() {
			return id;
		}

		public String getResourceGroups() {
			return resourceGroups;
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
			return other instanceof Item && compareTo((Item)other) == 0;
		}

		public int compareTo(Item other) {
			int c = version.getModified().compareTo(other.version.getModified());
			return c != 0 ? c : version.compareTo(other.version);
		}
	}
	
	private class Bucket {
		private TreeSet<Item> map = new TreeSet<>();
		
		public void add(Item i) {
			map.add(i);
		}
	
		public void remove(Item i) {
			map.remove(i);	
		}
		
		public SortedSet<Item> getItemList(long sinceVersion) {
			return map.tailSet(new Item(sinceVersion));
		}
		
		/**
		 * The head set is copied to a list first, because removing entries while iterating the
		 * live view would throw ConcurrentModificationException.
		 */
		public List<Item> removeOlderThan(long timestamp) {
			List<Item> removeThese = map.headSet(new Item(timestamp)).stream().collect(Collectors.toList());
			removeThese.forEach(map::remove);
			return removeThese;
		}
	} 

	private ReadWriteLock lock = new ReentrantReadWriteLock(true);
	private Map<String, Bucket> map = new HashMap<>();
	/**
	 * Holds the newest item per resource id; its size is what cleanup compares with size.
	 */
	private Map<String, Item> currentItemsByResource = new HashMap<>();

	/**
	 * Long.MAX_VALUE means no time range has been marked complete yet.
	 */
	private long earliestTimestamp;
	private long latestTimestamp = 0;
	private long ttl;
	private long lastCleanup;
	private final int size;
	private boolean keepHistory;
	private int resourceStreamLookback;

	public ResourceGroupFilterCache(long ttl, int size, String sourceTypeId, int resourceStreamLookback) {
		this.ttl = ttl;
		this.size = size;
		this.keepHistory = false;
		this.resourceStreamLookback = resourceStreamLookback;
		this.lastCleanup = 0;
		this.earliestTimestamp = Long.MAX_VALUE;
		this.log = Logger.getLogger(getClass().getName() + "." + sourceTypeId);
	}

	public long getTimeToLive() {
		return this.ttl;
	}

	public long getEarliestTimestamp() {
		return this.earliestTimestamp;
	}

	public long getLastCleanup() {
		return this.lastCleanup;
	}

	/**
	 * The lastCleanup argument is the value the caller read before loading. If a cleanup has run
	 * since then, part of the loaded range may already be evicted, so the timestamp is left as it
	 * is. Math.min only ever moves it earlier.
	 */
	public void setEarliestTimestamp(long timestamp, long lastCleanup) {
		lock.writeLock().lock();
		try {
			if (this.lastCleanup == lastCleanup) {
				this.earliestTimestamp = Math.min(earliestTimestamp, timestamp);
			}	
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void addResource(VersionResourceId res, boolean changed) {
		lock.writeLock().lock();
		try {
			long myTime = res.getModified().getTime();
			// For example, with latestTimestamp 10000 and lookback 2000, a changed resource at
			// 7000 is below 8000 and logs a delay of 3000.
			if (changed && myTime < latestTimestamp - resourceStreamLookback) {
				log.log(Level.WARNING, "Resource update delay exceeds resource stream lookback, delay="+(latestTimestamp - myTime));
			}
			latestTimestamp = Math.max(latestTimestamp, myTime);
			
			String newResourceGroups = res.resourceGroups();
			if (newResourceGroups == null) {
				// Resources without groups are kept under a placeholder group
				newResourceGroups = NO_RESOURCE_GROUPS_DUMMY_ID;
			}
			Item item = new Item(res.version(), res.resourceId(), newResourceGroups);
			Item prev = currentItemsByResource.put(res.resourceId(), item);
			// The previous item is removed from each group it was filed under, so a resource
			// appears at most once per bucket, under its latest version.
			if (!keepHistory && prev != null) {
				String prevResourceGroups = prev.getResourceGroups();
				if (prevResourceGroups != null) {
					ResourceGroupUtil.decodeGroupIds(prevResourceGroups).forEach(rgroup -> {
						Bucket bucket = map.get(rgroup);
						if (bucket != null) {
							bucket.remove(prev);
						}
					});
				}
			}

			Set<String> resourceGroups = ResourceGroupUtil.decodeGroupIds(newResourceGroups);
			resourceGroups.forEach(rgroup -> {
				Bucket bucket = map.get(rgroup);
				if (bucket == null) {
					bucket = new Bucket();
					map.put(rgroup, bucket);
				}
				bucket.add(item);
			});
		} finally {
			lock.writeLock().unlock();		
		}
	}

	public List<String> getResourceIds(ResourceFilter.ResourceGroupFilter resourceGroupFilter, long sinceVersion) {
		Set<String> groups;
		// For example, groups {a} with empty groups accepted become {a, @@@@@}; a new set is built
		// so the filter's own set is not modified.
		if (resourceGroupFilter.acceptEmptyResourceGroups()) {
			groups = new HashSet<>(resourceGroupFilter.getGroups());
			groups.add(NO_RESOURCE_GROUPS_DUMMY_ID);
		} else {
			groups = resourceGroupFilter.getGroups();
		}
		// Runs before the read lock is taken, because cleanup needs the write lock and a read lock
		// cannot be upgraded to a write lock.
		cleanup(sinceVersion);
		// A TreeSet merges items found in several buckets into one entry and keeps the ids in time
		// order.
		Set<Item> items = new TreeSet<>();
		lock.readLock().lock();
		try {
			groups.forEach(group -> {
				Bucket bucket = map.get(group);
				if (bucket != null) {
					items.addAll(bucket.getItemList(sinceVersion));
				}
			});
		} finally {
			lock.readLock().unlock();
		}
		return items.stream().map(Item::getId).collect(Collectors.toList());
	}

	private void cleanup(long sinceVersion) {
		// A ttl of 0 means nothing is ever evicted.
		if (ttl == 0) {
			return;
		}
		long now = new Date().getTime();
		// For example, with ttl 600000 eviction runs at most every 300000 ms, and only once at
		// least size resources are tracked.
		if (this.lastCleanup >= now - ttl / 2 || currentItemsByResource.size() < size) {
			return;
		}
		lock.writeLock().lock();
		try {
			// Checked again under the lock, because another thread may have finished a cleanup
			// while this one waited.
			if (this.lastCleanup >= now - ttl / 2) {
				return;
			}
			// Taking the minimum with sinceVersion keeps the items the current caller is asking
			// for.
			long newEarliestTimestamp = Math.min(now - ttl, sinceVersion);
			map.values().forEach(bucket -> {
				List<Item> removedResources = bucket.removeOlderThan(newEarliestTimestamp);
				removedResources.forEach(item -> {
					// Evicted resources are also forgotten as current, so a later version is added
					// without searching their old buckets.
					currentItemsByResource.remove(item.id);
				});
			});
			this.earliestTimestamp = newEarliestTimestamp;
			this.lastCleanup = now;
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void clear() {
		this.map.clear();
		this.currentItemsByResource.clear();
	}
}

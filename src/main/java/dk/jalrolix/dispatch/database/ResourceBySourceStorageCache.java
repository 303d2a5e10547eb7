/*
 * Caches which resource ids belong to a source id, loading from the storage on a miss and storing
 * the result. It has two modes. In index mode, which is the default when the source type is
 * ExternalResource, each source maps to one id in index. Otherwise each source maps to a set in
 * cacheBySource, and each set is locked on its own while it is changed or copied. Before an
 * insert, a running size is checked against a limit: 0 stores nothing, -1 means no bound, and
 * reaching the limit empties both maps.
 */
package dk.jalrolix.dispatch.database;

import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

class ResourceBySourceStorageCache<R extends AbstractResource> {
	protected final Logger log;

	/**
	 * Used only when not in index mode; the sets stored here are the ones callers lock on.
	 */
	private Map<String, Set<String>> cacheBySource = new ConcurrentHashMap<>();
	
	private ConcurrentHashMap<String, String> index = new ConcurrentHashMap<>();
	
	/**
	 * In set mode this is the sum of all set sizes; in index mode it is the number of index
	 * entries.
	 */
	private int cacheBySourceSize = 0;
	private int cacheBySourceSizeLimit = 0;
	
	private Class<? extends AbstractResource> sourceType;
	
	private ResourcesStorageInterface<R> database;

	private boolean isIndex;
	
	private long lastCacheSizeLog = 0;

	public ResourceBySourceStorageCache(ResourcesStorageInterface<R> database, Class<? extends AbstractResource> sourceType) {
		this.database = database;
		this.sourceType = sourceType;
		this.isIndex = sourceType.equals(ExternalResource.class);
		this.log = Logger.getLogger(ResourceBySourceStorageCache.class.getName() + "."+database.getResourceTypeId());
	}
	
	/**
	 * Changing the limit drops every cached entry, so the old limit never governs existing data.
	 */
	public void setCacheBySourceSize(int cacheSize) {
		cacheBySourceSizeLimit = cacheSize;
		cacheBySource.clear();
		index.clear();
	}
	
	public void setIsIndex(boolean isIndex) {
		this.isIndex = isIndex;
	}
	
	protected void cacheBySource(String sourceId, Set<String> l) {
		if (cacheBySourceSizeLimit == 0) {
			return;
		} 
		logCacheAccessed();
		checkSizeAndClear();
		// Index mode keeps only the first id of the loaded set; for example a set {a, b} stores a
		// and logs a severe message, while an empty set stores nothing.
		if (isIndex) {
			if (!l.isEmpty()) {
				index.put(sourceId, l.iterator().next());
				if (l.size() > 1) {
					log.log(Level.SEVERE, "Source index refers to several resources, index="+sourceId+", sourceType="+sourceType);
				}
			}
			cacheBySourceSize = index.size();
		} else {
			// Replacing a set subtracts the old size before adding the new one, so a source going
			// from 3 ids to 5 adds 2 to the count.
			Set<String> prev = cacheBySource.put(sourceId, l);
			if (prev != null) {
				cacheBySourceSize -= prev.size();
			}
			cacheBySourceSize += l.size();		
		}
	}
	
	protected void cacheBySource(String sourceId, String id) {
		if (cacheBySourceSizeLimit == 0) {
			return;
		} 
		checkSizeAndClear();
		if (isIndex) {
			index.put(sourceId, id);	
		} else {
			Set<String> l = cacheBySource.get(sourceId);
			if (l != null) {	
				synchronized (l) {
					l.add(id);
				}	
			}
		}
	}
	
	private void logCacheAccessed() {
		long now = System.currentTimeMillis();
		// Logs at most once every 120000 ms (two minutes).
		if (now - lastCacheSizeLog > 2*60*1000) {
			lastCacheSizeLog = now;
			log.info(String.format("Cache accessed. cacheBySource=%d, index=%d", cacheBySource.size(), index.size()));
		}
	}
	
	protected void clearBySource(String sourceId, String id) {
		if (isIndex) {
			index.remove(sourceId);
		} else {
			Set<String> l = cacheBySource.get(sourceId);
			if (l != null) {
				synchronized (l) {
					l.remove(id);
				}	
			}		
		}
	}
	
	/**
	 * Scans every entry: in index mode each key that points to the id is removed, otherwise the id
	 * is removed from every set.
	 */
	protected void clearById(String id) {	
		if (isIndex) {
			for (Map.Entry<String, String> item : index.entrySet()) {
				if (item.getValue() != null && item.getValue().equals(id)) {
					index.remove(item.getKey());
				}
			}
			index.entrySet();
		} else {
			cacheBySource.values().forEach(l -> {
				synchronized (l) {
					l.remove(id);
				}
			});
		}
	}
	
	private void checkSizeAndClear() {
		// There is a race condition here, but doesn't really matter	
		if (cacheBySourceSizeLimit != -1 && cacheBySourceSize >= cacheBySourceSizeLimit) {
			boolean cleared = false;
			synchronized (cacheBySource) {
				// The size is checked again under the lock, so two threads that both pass the
				// first check clear the maps only once.
				if (cacheBySourceSize >= cacheBySourceSizeLimit) {
					cacheBySource.clear();
					index.clear();
					cacheBySourceSize = 0;
					cleared = true;
				}
			}
			if (cleared) {
				log.warning(String.format("Cache cleared. cacheBySource=%d, index=%d", cacheBySourceSize, index.size()));
			}
		}
	}

	/**
	 * On a miss in either mode the ids are loaded with the branch's includeDeleted flag and
	 * cached. An index hit is wrapped in a new one-element set.
	 */
	public Set<String> getResourceIdsBySourceId(String sourceId, ResourceBranchFilter branch) {
		Set<String> l = null;
		if (isIndex) {
			String i = index.get(sourceId);
			if (i != null) {
				l = new TreeSet<>(Arrays.asList(i));
			}
		} else {
			l = cacheBySource.get(sourceId);
		}
		if (l == null) {
			l = database.getResourceIdsBySourceId(sourceType, sourceId, branch.includeDeleted());
			cacheBySource(sourceId, l);
		}
		// Locks the same set object that the single-id add and clearBySource lock, so the copy is
		// never taken while another thread is adding or removing an id.
		synchronized (l) {
			// Defensive copy
			return new TreeSet<>(l);
		}
	}

}

/*
 * Exposes resources of type R that are stored as JSON strings, one per key, inside a single
 * property set named by setId, and keeps a decoded in-memory map of them. The constructor calls
 * activate, which hooks a cache-refresh handler onto the property service, creates the set if it
 * is absent, and loads it; each later refresh of that set id reloads it. loadResource compares the
 * decoded entries with the map, publishes update events for new or changed entries, and publishes
 * deleted-state events for entries that vanished. setResource merges properties with the cached
 * copy, encodes the result and writes it as one property of the set; every read is served from the
 * map.
 */
package dk.jalrolix.dispatch.property;

import dk.jalrolix.dispatch.basis.MonitorableService;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.version.AbstractNamedResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionModifierFactory;
import dk.jalrolix.dispatch.version.VersionRefreshIdEvent;
import dk.jalrolix.dispatch.version.VersionResource;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;
import dk.au.perpos.core.events.EventHandler;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PropertyResourceServiceImpl <R extends AbstractNamedResource>
		implements PropertyResourceService<R>, MonitorableService {

	@Override
	public boolean isHealthy() {
		return true;
	}

	@Override
	public JSONObject getStatus() {
		return new JSONObject();
	}

	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String PROPERTIES = "properties";
	private static final String VERSION = "version";
	private static final String VERSION_ID = "versionId";
	private static final String STATE = "state";
	private static final String EDITOR = "editor";
	private static final String TIMESTAMP_M = "timestamp_m";
	
	protected final static Logger log = Logger.getLogger(PropertyResourceServiceImpl.class.getName());
	
	/**
	 * Follows the property service's own stream in whether the refresh handler is enabled.
	 */
	protected final DefaultResourceEventStream<R> resourceUpdated;	
	
	private final PropertyService propertyService;

	/**
	 * Key of the one property set that holds every resource of this service.
	 */
	private String setId;
	/**
	 * Cache keyed by resource id; loadResource and setResource are the only writers.
	 */
	private Map<String, R> resources = new HashMap<String, R>();
	private final EventHandler<VersionRefreshIdEvent<PropertySet>> handler;

	/**
	 * Group names used by getResources; null accepts every resource.
	 */
	private Set<String> resourceGroupFilter;
	
	public PropertyResourceServiceImpl(PropertyService propertyService, String setId) {
		this.setId = setId;
		this.propertyService = propertyService;
		this.resourceUpdated = new DefaultResourceEventStream<R>(
				propertyService.resourceUpdated().isRefreshHandlerEnabled());
		// Refresh events for other set ids are ignored, and a set that has since vanished (null)
		// leaves the cache as it is.
		this.handler = (s,e) -> {
			String id = e.getUpdatedId();
			if (id.equals(setId)) {
				PropertySet ps = propertyService.getResource(id);
				if (ps != null) {
					loadResource(ps);
				}
			}
		};
		// activate runs inside this constructor, so subclass overrides of createResource and
		// registerResource are called before the subclass's own fields are initialised.
		activate();
	}
	
	public VersionModifier getVersionModifier(R r) {
		return getVersionModifierFactory().getVersionModifier(r, Version.Users.service);
	}
	
	/**
	 * Builds a modifier for the whole property set from the caller's modifier, using the property
	 * service's factory; setResource and deleteResource write with it.
	 */
	private VersionModifier getVersionModifier(PropertySet r, VersionModifier originalModifier) {
		return propertyService.getVersionModifierFactory().getVersionModifier(r, originalModifier);
	}

	@Override
	public ResourceFilter.PropertyResourceFilter registerPropertyResourceFilter(String property) {
		return propertyService.registerPropertyResourceFilter(property);
	}
	
	@Override
	public void addPreUpdateRule(PreResourceUpdateRule<R> updateRule) {
		throw new RuntimeException("Not implemented");
	}
	
	@Override
	public Stream<R> getResourcesAsStream(ResourceFilter... filters) {
		// If several filters of one kind are given, the last one wins; a limit of 0 means no
		// limit, because getResources only limits when the value is positive.
		Date from = null;
		int limit = 0;
		ResourceFilter.PropertyResourceFilter property = null;
		if (filters != null) {
			for (int i = 0; i < filters.length; i++) {
				if (filters[i] instanceof ResourceFilter.DateResourceFilter) {
					from = ((ResourceFilter.DateResourceFilter) filters[i]).getDate();
				}
				if (filters[i] instanceof ResourceFilter.LimitResourceFilter) {
					limit = ((ResourceFilter.LimitResourceFilter) filters[i]).getLimit();
				}
				if (filters[i] instanceof ResourceFilter.PropertyResourceFilter) {
					property = (ResourceFilter.PropertyResourceFilter) filters[i];
				}
			}
		}
		return this.getResources(from, limit, property).stream();
	}

	@Override
	public String getTenantId() {
		return this.propertyService.getTenantId();
	}
	public void activate() {
		// The handler is added before the initial read, so a refresh of the set that arrives after
		// this point still triggers a reload.
		this.propertyService.resourceUpdated().addCacheRefreshHandler(handler);
		PropertySet ps = this.propertyService.getResource(this.setId);
		// A missing set is created empty under the service user and then read back, so the version
		// the store assigned is used.
		if (ps == null) {
			PropertySet r = new DefaultPropertySet(setId);
			this.propertyService.setResource(
							r,
							this.propertyService.getVersionModifierFactory()
							.getVersionModifier(r, Version.Users.service));
			ps = this.propertyService.getResource(this.setId);
		}
		loadResource(ps);
	}

	/**
	 * Only unhooks the handler; the cache keeps its last contents and is no longer refreshed.
	 */
	public void deactivate() {
		this.propertyService.resourceUpdated().removeCacheRefreshHandler(
				this.handler);
	}
	
	public void setResourceFilter(Set<String> groups) {
		resourceGroupFilter = groups;
	}
	
	
	private void loadResource(PropertySet ps) {
		// The copy tracks ids that were not seen again; whatever remains after the loop counts as
		// deleted.
		HashMap<String, R> oldResources = new HashMap<String, R>(resources);
		for (String id : ps.getPropertyKeys()) {
			
			String s = ps.getProperty(id);
			// The set's own version is the fallback when an entry carries no version fields.
			R ny = decodeResource(id, s, ps.getVersion());
			// A blank or undecodable entry is skipped and stays in oldResources, so a resource
			// that was cached before is then published as deleted.
			if (ny != null) {
			
				R old = resources.put(id, ny);
				// registerResource runs for every decoded entry, including unchanged ones, while
				// the event is only published for new or unequal entries.
				registerResource(ny);
				if (old == null || !ny.equals(old)) {
			
					VersionResource<R> event = new VersionResource<R>(ny.getVersion(), ny);
					this.resourceUpdated.publishUpdate(this,
							new VersionUpdateEvent(event, old));
				}
				oldResources.remove(id);
			}
		}
		for (R old : oldResources.values()) {
			// Mark as deleted
			Version v = new Version(old.getVersion().getId()+1, new Date(), old.getVersion().getEditor(), Version.State.Deleted, false);
			
			// The deleted version is one past the old one, stamped now, with the last editor; for
			// example, old version 7 gives deleted version 8.
			R deleted = getDeletedVersion(old, v);
			VersionResource<R> event = new VersionResource<R>(deleted.getVersion(), deleted);
			resources.remove(old.getId());
			this.resourceUpdated.publishUpdate(this,
					new VersionUpdateEvent(event, old));
	
		}
		
	}
	
	/**
	 * When put fails with a JSONException, the stack trace is printed and the partly filled object
	 * is still returned.
	 */
	protected JSONObject encodeResource(R r, VersionModifier vm) {
		JSONObject o = new JSONObject();
		try {
			o.put(ID, r.getId());
			o.put(NAME, r.getName());			
			o.put(PROPERTIES, ResourceUtil.encodeProperties(r.getProperties()));
			addVersionToJsonObject(o,vm);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	protected void addVersionToJsonObject(JSONObject jsonObject, VersionModifier version) throws JSONException {
		
		// Both the version and versionId keys carry the modifier's last version id; the state is
		// always Modified and the timestamp is in milliseconds.
		jsonObject.put(VERSION, version.getLastVersionId());
		jsonObject.put(VERSION_ID, version.getLastVersionId());
		jsonObject.put(STATE, Version.State.Modified.name());
		jsonObject.put(EDITOR, version.getNewEditor());
		jsonObject.put(TIMESTAMP_M, version.getNewModified().getTime());
	}
	
	
	/**
	 * Returns null for null, blank or malformed JSON; malformed input is logged together with its
	 * raw encoding.
	 */
	protected R decodeResource(String propertyId, String s, Version version) {
		if (s != null && !s.isBlank()) {
			try {
				JSONObject o = new JSONObject(s);
				Map<String, String> properties = ResourceUtil.decodeProperties(o.getString(PROPERTIES));
				return createResource(o.getString(ID), getNameFromJson(o, properties), properties,
						getVersionFromJson(o, version));
			} catch (JSONException e) {
				log.log(Level.SEVERE, "Could not decode resource, type="+getClass().getSimpleName()+", propertyId="+propertyId+", encoding="+s, e);
			}
		}
		return null;
	}

	/**
	 * Uses the name key if the JSON has one, else the name entry of the properties, else the empty
	 * string.
	 */
	protected String getNameFromJson(JSONObject jsonObject, Map<String, String> properties) throws JSONException {
		if (jsonObject.has(NAME)) {
			return jsonObject.getString(NAME);
		}
		return properties.getOrDefault(NAME, "");
	}

	/**
	 * All four keys give a full version; versionId alone gives, for example, {"versionId":5}
	 * becoming version 5, Modified, with the set's modified time and editor; with neither, the
	 * set's version is used as is.
	 */
	protected Version getVersionFromJson(JSONObject jsonObject, Version version) {
		try {
			if (jsonObject.has(VERSION) && jsonObject.has(STATE) && jsonObject.has(EDITOR) && jsonObject.has(TIMESTAMP_M)) {
				long versionNumber = jsonObject.getLong(VERSION);
				String state = jsonObject.getString(STATE);
				String editor = jsonObject.getString(EDITOR);
				Date timestamp = new Date(jsonObject.getLong(TIMESTAMP_M));
				return new Version(versionNumber, timestamp, editor, Version.State.valueOf(state), false);
			} else if (jsonObject.has(VERSION_ID)) {
				return new Version(jsonObject.getLong(VERSION_ID), version.getModified(), version.getEditor(), Version.State.Modified, false);
			}
		} catch (JSONException e){
			log.log(Level.SEVERE, "Could not decode version=", e);
		}
		return version;	
	}
	
	protected abstract R createResource(String id, String name, Map<String, String> propertyMap, Version version);

	@Override
	public R createResourceInstance(String id, String name, Map<String, String> properties) {
		return createResource(id, name, properties, Version.getNullVersion());
	}
	
	public abstract R getDeletedVersion(R r, Version version);
	
	/**
	 * Hook that is empty by default, called after each cache insert in loadResource and
	 * setResource.
	 */
	public void registerResource(R r) {
	}
	
	
	@Override
	public void setResource(R r, VersionModifier vm) {
		
		
		R current = getResource(r.getId());
		// A write is accepted only when the modifier's last version id equals the cached version
		// id; for example, cached 4 against modifier 3 republishes the cached resource and writes
		// nothing. A resource that is not yet cached skips this check.
		if (current != null && vm.getLastVersionId() != current.getVersion().getId()) {
			VersionResource<R> event = new VersionResource<R>(current.getVersion(), current);
			this.resourceUpdated.publishUpdate(this,
					new VersionUpdateEvent(event, current));
			return;
		}
			
		Map<String, String> properties = r.getProperties();
		// Cached properties go in first and the incoming ones override them, so a key can be
		// changed here but never dropped.
		TreeMap<String, String> propertyUpdate = new TreeMap<String, String>();
		if (current != null) {
			propertyUpdate.putAll(current.getProperties());
		}
		propertyUpdate.putAll(properties);
		try {
			PropertySet ps = this.propertyService.getResource(setId);
			VersionModifier vm2 = getVersionModifier(ps, vm);
			
			Version nv = new Version(vm2.getLastVersionId(),vm2.getNewModified(),vm2.getNewEditor(),Version.State.Modified,false);
			R updated = getResourceUpdateInstance(r, propertyUpdate, nv);
			// Stores the JSON under the resource id in the set, then updates the cache directly; a
			// successful write publishes no event from this method.
			this.propertyService.setResourceProperty(ps.getId(), 
					updated.getId(), encodeResource(updated, vm2).toString(), vm2);	
			resources.put(updated.getId(), updated);
			this.registerResource(updated);
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}

	@Override
	public void setResources(List<ResourceUpdate<R>> resources) {
		// Applied one by one, each with its own modifier, so a stale entry skips only itself.
		resources.forEach(ru -> setResource(ru.getResource(), ru.getVersionModifier()));
	}

	@Override
	public ResourceEventStream<R> resourceUpdated() {
		return resourceUpdated;		
	}

	@Override
	public final R getResource(String id) {
		return getResource(id, ResourceBranchFilter.trunk);
	}

	@Override
	public R getResource(String id, ResourceBranchFilter branch) {
		// The branch is ignored; only the trunk cache exists.
		return resources.get(id);
	}
	


	@Override
	public List<R> getResources() {
		return getResources(null, -1, null);
	}

	@Override
	public List<R> getResources(Date sinceVersion) {
		return getResources(sinceVersion, -1, null);
	}

	@Override
	public List<R> getResources(Date sinceVersion, int limit,
			ResourceFilter.PropertyResourceFilter propertyFilter) {
		// A null group filter accepts every resource. As in storage, only versions after
		// sinceVersion are given, a property filter matches within the encoded properties, and a
		// positive limit keeps the earliest versions.
		Stream<R> s = resources.values().stream()
				.filter(r -> resourceGroupFilter == null || ResourceGroupUtil.filterAcceptsResources(r, resourceGroupFilter))
				.filter(r -> sinceVersion == null || r.getVersion().getModified().after(sinceVersion))
				.filter(r -> propertyFilter == null || ResourceUtil.encodeProperties(r.getProperties()).contains(propertyFilter.getProperty()));
		// Without a positive limit, the order is the HashMap's iteration order, not the time
		// order.
		return (limit > 0 ? s.sorted(Comparator.comparing((R r) -> r.getVersion().getModified())).limit(limit) : s)
				.collect(Collectors.toList());
	}
	
	@Override
	public List<String> getResourceIds() {
		List<String> result = new LinkedList<String>();
		for (R r : getResources(null, -1, null)) {
			result.add(r.getId());
		}
		return result;
	}
			
	@Override
	public void deleteResource(String id, VersionModifier vm) {
		// Writes a null value under the resource id into the set; the cache is not touched here.
		try {
			PropertySet ps = this.propertyService.getResource(setId);
			Map<String, String> propertyUpdate = new HashMap<String, String>();
			propertyUpdate.put(id, null);
			this.propertyService.addResourceProperties(ps.getId(), propertyUpdate, getVersionModifier(ps, vm));
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	@Override
	public void pullResource(String id, VersionModifier vm) {
		
	}
		
	@Override
	public void setResourceProperty(String id, String proppertyId,
			String value, VersionModifier vm) {
		Map<String, String> properties = new TreeMap<String, String>();
		properties.put(proppertyId, value);
		addResourceProperties(id, properties, vm);
	}
	
	
	/**
	 * Merges the cached properties with the new ones and keeps the cached version, so
	 * setResource's version check decides whether the write happens.
	 */
	@Override 
	public void addResourceProperties(String id, Map<String, String> properties,
			VersionModifier vm)
	{
		R r = getResource(id);
		Map<String, String> all = new HashMap<String, String>();
		if (r != null) {
			all.putAll(r.getProperties());
		}
		all.putAll(properties);
		R updated = getResourceUpdateInstance(r, all, r.getVersion());
		setResource(updated, vm);
	}
	
	
	protected abstract R getResourceUpdateInstance(R r, Map<String, String> all, Version version);


	@Override
	public Version getCurrentVersion() {
		return Version.getNullVersion();
	}

	@Override
	public List<R> getResourceHistory(String id) {
		return new LinkedList<R>();
	}

	/**
	 * Delegates to the property service, which cleans the history of all its sets.
	 */
	@Override
	public void cleanupHistory(Date until) {
		this.propertyService.cleanupHistory(until);
	}

	@Override
	public void deleteResourceHistory(String id) {
	}
	
	@Override
	public boolean includeInInitialRequest(R r) {
		return true;
	}
	
	@Override
	public VersionModifierFactory<R> getVersionModifierFactory() {
		// Unchecked cast of the property service's factory to the factory type for R.
		return (VersionModifierFactory)this.propertyService.getVersionModifierFactory();
	}


}

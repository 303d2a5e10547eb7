package dk.jalrolix.dispatch.webservices.utils;

import com.google.gson.stream.JsonWriter;

import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.au.perpos.core.json.JSONTypeWrapper;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility for use of {@link JSONTypeWrapper}
 * 
 *
 * @param <R> The resource type of the object
 */
public abstract class ResourceJSONUtil<R extends AbstractResource> {

	
	protected final Logger log = Logger.getLogger(this.getClass().getName());

	private static final String SINCE_VERSION = "sinceVersion";
	private static final String CURRENT_VERSION = "currentVersion";

	/**
	 * Singular kind suffix, as in "dispatch#" + typeId for a single resource.
	 */
	protected String typeId;

	/**
	 * Plural form used for the list kind and the array key, for example "note" gives "notes".
	 */
	protected String typeIds;

	private boolean parseInParallel = false;

	private boolean emptyResourceGroupFilterEnabled = false;

	/**
	 * Ids currently inside registerProcessing. A concurrent set lets parsing threads read it while
	 * processing adds and removes ids.
	 */
	protected final Set<String> inProcessing = ConcurrentHashMap.newKeySet();
	
	public ResourceJSONUtil(String typeId) {
		setTypeId(typeId);
	}
	
	public boolean acceptEmptyResourceGroups() {
		return true;
	}
	
	/**
	 * <p>
	 * Enabling parallel processing of json parsing.
	 * </p>
	 * 
	 * <p>
	 * <b>Note:</b> the parsing must be thread save.
	 * </p>
	 * 
	 * @param parallel
	 */
	public void parseInParallel(boolean parallel) {
		parseInParallel = parallel;
	}

	public Set<String> getResourceGroups(R r) {
		return ResourceGroupUtil.getGroupIds(r);
	}
	
	public void setEmptyResourceGroupsEnabled(boolean filterEnabled) {
		emptyResourceGroupFilterEnabled = filterEnabled;
	}
	
	public boolean isEmptyResourceGroupsFilterEnabled() {
		return emptyResourceGroupFilterEnabled;
	}
	
	public String getTypeId() {
		return typeId;
	}

	/**
	 * Always set through here so typeIds stays derived from typeId.
	 */
	public void setTypeId(String typeId) {
		this.typeId = typeId;
		this.typeIds = typeId+"s";
	}	
	
	public JSONObject getResourcesAsJSON(Collection<R> resources, String... additionalFields) throws JSONException {
		// No version fields are written.
		return getResourcesAsJSON(resources, null, null, additionalFields);
	}
	
	/**
	 * Get the set of resources as json. Uses {@link #getResourceAsJSON(AbstractResource, String...)} to get the individual resource
	 * description.
	 */
	public JSONObject getResourcesAsJSON(Collection<R> resources, Date currentVersion, Date sinceVersion, String... additionalFields) throws JSONException {

		JSONArray prs = new JSONArray();
		for (R r : resources) {
			prs.put(getResourceAsJSON(r, additionalFields));
		}

		JSONObject r = new JSONObject();
		r.put(typeIds, prs);
		// Versions are written as epoch millis, and only when non-null. getCurrentVersion and
		// getSince read an absent key as 0.
		if (currentVersion != null) {
			r.put(CURRENT_VERSION, currentVersion.getTime());
		}
		if (sinceVersion != null) {
			r.put(SINCE_VERSION, sinceVersion.getTime());
		}
		
		return JSONTypeWrapper.fold(r,
				"dispatch#" + typeIds);
		
	}

	public JSONObject getResourceAsJSON(R r, String... additionalFields) throws JSONException {
		JSONObject json = getResourceAsJSONWrapped(r, r.getVersion(), additionalFields);
		return json;
	}

	public JSONObject getResourcesUpdateAsJSON(List<ResourceUpdate<R>> resources) throws JSONException {
		JSONArray prs = new JSONArray();

		// Each update becomes a deletion, a full resource or a property-only entry. All of them
		// share one list kind.
		for (ResourceUpdate<R> ru : resources) {
			switch (ru.getType()) {
			case Delete:
				prs.put(getResourceDeletionAsJSON(ru.getId(), ru.getVersionModifier()));
				break;
			case Full:
				prs.put(getResourceUpdateAsJSON(ru.getResource(), ru.getVersionModifier()));
				break;
			case Property:
				prs.put(getPropertiesAsJSON(ru.getId(), ru.getPropertyUpdateMap(), ru.getVersionModifier()));
				break;
			}
		}

		JSONObject r = new JSONObject();
		r.put(typeIds, prs);

		return JSONTypeWrapper.fold(r,
				"dispatch#" + typeIds);
		
	}
	
	public JSONObject getResourceUpdateAsJSON(R r, VersionModifier vm) throws JSONException {
		// Turns the modifier into a Modified version carrying the last version id, the new time,
		// the editor and the tentative flag.
		return getResourceAsJSONWrapped(r, new Version(vm.getLastVersionId(), vm.getNewModified(), vm.getNewEditor(), Version.State.Modified, vm.isTentative()));
	}

	/**
	 * Subclass fields are written first. The common keys put afterwards replace any subclass key
	 * with the same name.
	 */
	protected JSONObject getResourceAsJSONWrapped(R r, Version version, String... additionalFields) throws JSONException {

		JSONObject json = getResourceAsJSON(r, version);

		json.put("id", r.getId());
		
		if (r instanceof ResourceByDate) {
			json.put("date", DateFormatter.formatDateOrNull(((ResourceByDate) r).getDate()));
		}
		
		VersionJSONUtil.addVersionToJsonObject(json, version);
				
		json.put("properties", ResourceUtil.encodeProperties(r.getProperties()));
		
		JSONObject fields = new JSONObject();
		addAdditionalFields(r, fields, new HashSet<String>(Arrays.asList(additionalFields)));
		// "additionalfields" is present only when a subclass added something, so readers must
		// treat it as optional.
		if (fields.keys().hasNext()) {
			json.put("additionalfields", fields);
		}
		
		return JSONTypeWrapper.fold(json,
				"dispatch#" + getTypeId());
	
	}

	public JSONObject getPropertiesAsJSON(String id, Map<String, String> properties, VersionModifier vm) throws JSONException {
		JSONObject json = new JSONObject();
		
		// A property-only update is always marked as not tentative.
		VersionJSONUtil.addVersionToJsonObject(json, new Version(vm.getLastVersionId(), vm.getNewModified(), vm.getNewEditor(), Version.State.Modified, false));
		
		json.put("id", id);
		
		json.put("properties", ResourceUtil.encodeProperties(properties));		
		// An explicit flag, read first by isPropertyUpdateOnly.
		json.put("propertyUpdateOnly", true);
		
		return JSONTypeWrapper.fold(json,
				"dispatch#" + getTypeId());
	}

	protected abstract JSONObject getResourceAsJSON(R r, Version version) throws JSONException;

	
	public Long getCurrentVersion(JSONObject json) throws JSONException {
		JSONObject n = JSONTypeWrapper.unfold(json,
				"dispatch#" + typeIds);
		// An absent key gives 0, not null.
		if (n.has("currentVersion")) {
			return n.getLong("currentVersion");
		}
		
		return 0L;
	}
	
	public Long getSince(JSONObject json) throws JSONException {
		JSONObject n = JSONTypeWrapper.unfold(json,
				"dispatch#" + typeIds);
		if (n.has("sinceVersion")) {
			return n.getLong("sinceVersion");
		}		
		return 0L;
	}	
	
	/**
	 * Reads the json object and finds the resources objects in the json object but do not parse them.
	 * 
	 * @param json the json object
	 * @return list of resource json objects
	 * 
	 * @throws JSONException if parsing go wrong
	 * @throws ParseException if date cannot be parsed
	 */
	public List<JSONObject> getResourcesJSONFromJSON(JSONObject json) throws JSONException, ParseException {

		JSONObject n = JSONTypeWrapper.unfold(json,
				"dispatch#" + typeIds);
		
		// A missing array throws JSONException.
		JSONArray array = n.getJSONArray(typeIds);

		List<JSONObject> objects = new ArrayList<JSONObject>(array.length());

		for (int i=0; i<array.length(); i++) {
			objects.add(array.getJSONObject(i));
		}
		return objects;
	}

	/**
	 * Reads the json object and parse the result as a list of resources.
	 * 
	 * @param json the json object
	 * @return list of resources
	 * 
	 * @throws JSONException if parsing go wrong
	 * @throws ParseException if date cannot be parsed
	 */
	public List<R> getResourcesFromJSON(JSONObject json) throws JSONException, ParseException {

		// Failing entries are logged and dropped, and so are entries for which getResource returns
		// null. The result can therefore be shorter than the input.
		List<JSONObject> objects = getResourcesJSONFromJSON(json);
		
		Stream<JSONObject> stream = objects.stream();
		if (parseInParallel) {
			// The list stream is ordered, so collecting to a list keeps the input order even in
			// parallel. getResource must be thread safe when this is on.
			stream = stream.parallel();
		}
		
		List<R> resources = stream
				.map(t -> {
					try {
						return getResourceFromJSON(t);
					} catch (JSONException | ParseException e) {
						log.log(Level.SEVERE, "Could not parse resource, json=" + t.toString(), e);
						return null;
					}
				})
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		
		return resources;
	}
	
	public Map<String, String> getPropertiesFromJSON(JSONObject json) throws JSONException, ParseException {
		
		JSONObject r = JSONTypeWrapper.unfold(json,
				"dispatch#" + typeId);
		// Throws JSONException when "properties" is missing.
		return ResourceUtil.decodeProperties(r.getString("properties"));
	}
	
	public boolean isPropertyUpdateOnly(JSONObject json) throws JSONException, ParseException {
		JSONObject r = JSONTypeWrapper.unfold(json,
				"dispatch#" + typeId);
		
		// An explicit flag wins over the shape check below.
		if (r.has("propertyUpdateOnly")) {
			return r.getBoolean("propertyUpdateOnly");
		}
		
		return r.length() == 6 && r.has("properties");
	}

	public R getResourceFromJSON(JSONObject json) throws JSONException, ParseException {

		JSONObject r = JSONTypeWrapper.unfold(json,
				"dispatch#" + typeId);
		
		// Only "id" is required. An absent sourceId or date becomes null.
		String id = r.getString("id");
		String sourceId = valueOrNull(r, "sourceId");
		LocalDate date = dateOrNull(r, "date");
		Version v = VersionJSONUtil.getVersionFromJson(r);
		
		Map<String, String> properties = null;
		if (r.has("properties")) {
			properties = ResourceUtil.decodeProperties(r.getString("properties"));
		} else {
			// Subclasses always receive a non-null map.
			properties = new java.util.TreeMap<String, String>();
		}
		
		R rr = getResource(id, sourceId, date, properties, v, r);
		
		if (rr != null) {
			String key = rr.getId();
			// The check reads the live set, so the flag turns off once the id is cleared.
			if (inProcessing.contains(key)) {
				rr.getVersion().setProcessing(() -> inProcessing.contains(key));
			}
		}
		
		return rr;
	}
	
	/**
	 * Returns null both for an absent key and for a JSONException.
	 */
	public static String valueOrNull(JSONObject r, String id) {
		try {
			return r.has(id) ? r.getString(id) : null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only JSON errors give null. An unparsable date still throws ParseException.
	 */
	protected LocalDate dateOrNull(JSONObject r, String id) throws ParseException {
		try {
			return r.has(id) ? DateFormatter.parseDateOrNull(r.getString(id)) : null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	protected abstract R getResource(String id, String sourceId, LocalDate date, Map<String, String> properties, Version version, JSONObject r)
			throws JSONException, ParseException;

	public JSONObject getResourceDeletionAsJSON(String id, VersionModifier v) throws JSONException {
		// A deletion carries only the id and a Deleted version, with no properties.
		JSONObject r = new JSONObject();
		r.put("id", id);
		
		VersionJSONUtil.addVersionToJsonObject(r, v, Version.State.Deleted);

		return JSONTypeWrapper.fold(r,
				"dispatch#" + typeId);
	}
	
	public JSONObject getVersionAsJSON(VersionModifier v) throws JSONException {
		// Carries no id, only a Modified version.
		JSONObject r = new JSONObject();
		
		VersionJSONUtil.addVersionToJsonObject(r, v, Version.State.Modified);
		
		return JSONTypeWrapper.fold(r,
				"dispatch#" + typeId);
		
	}
	
	public Version getVersionFromJSON(JSONObject json) throws JSONException, ParseException {
		JSONObject r = JSONTypeWrapper.unfold(json,
				"dispatch#" + typeId);		
		
		Version v = VersionJSONUtil.getVersionFromJson(r);
		
		return v;
		
	}
	
	public String getIdFromJSON(JSONObject json) throws JSONException, ParseException {
		JSONObject r = JSONTypeWrapper.unfold(json,
				"dispatch#" + typeId);
		
		return r.getString("id");
	}

	/**
	 * Possible add objects to json object for this resource if the source is member of the request.
	 * 
	 * @param sourceType the source type
	 * @param list the resources
	 * @param json the json object describing the resource
	 * @throws JSONException 
	 */
	public void addPiggyBag(Class<? extends AbstractResource> sourceType, List<R> list, JSONObject json) throws JSONException {
		/* implemented by other objects */
	}
	
	/**
	 * Map a map of request for resources to json object.
	 * 
	 * @param resourceVersions request for resources
	 * @return json object
	 * @throws JSONException if json conversion error occurred
	 */
	@SuppressWarnings("nls")
	public static JSONObject getRequestMapAsJson(Map<String, Long> resourceVersions) throws JSONException {
		JSONObject json = new JSONObject();
		
		JSONArray r = new JSONArray();
		json.put("requests", r);
		
		for (Map.Entry<String, Long> e : resourceVersions.entrySet()) {
			JSONObject o = new JSONObject();
			o.put("resource", e.getKey());
			// A null version goes through put(String, Object), which under org.json drops the key.
			// The reader then maps the missing "since" back to null.
			o.put("since", e.getValue());
			r.put(o);
		}
		
		JSONObject n = JSONTypeWrapper.fold(json, "dispatch#requestsmap");
		
		return n;
	}
	
	/**
	 * Map a json object describing request for resources and returns the request as map.
	 * 
	 * @param json the request for resources
	 * @return the request for resources as a map
	 * @throws JSONException if json conversion error occurred
	 */
	@SuppressWarnings("nls")
	public static Map<String, Long> getRequestMapFromJson(JSONObject json) throws JSONException {
		JSONObject n = JSONTypeWrapper.unfold(json, "dispatch#requestsmap");
		
		JSONArray r = n.getJSONArray("requests");
		
		// Sorted by resource id. A repeated id keeps the last entry.
		Map<String, Long> request = new TreeMap<String, Long>();
		
		for (int i=0; i<r.length(); i++) {
			JSONObject o = r.getJSONObject(i);
			Long version = o.has("since") ? o.getLong("since") : null;
			String id = o.getString("resource");
			
			request.put(id, version);
		}
		return request;
	}
	
	/**
	 * Extension point to add additional fields to the serialization of resources.
	 * 
	 * @param r the resource
	 * @param json the json object for the additional fields.
	 * @param piggybags the request for resources.
	 * @throws JSONException if conversion error occurred.
	 */
	public void addAdditionalFields(R r, JSONObject json, Set<String> piggybags) throws JSONException {
		/* can be overridden */
	}

	/**
	 * Stream the resources as json gson. Prevent that the entire message needs to be in memory 
	 * while sending it over the wire.
	 * 
	 * @param writer the writer to write to
	 * @param resources the resources to write
	 * @param currentVersion the current version of the source
	 * @param sinceVersion the version the resources are requested since
	 * @param additionalFields optional additional fields
	 * @throws IOException if unable to write
	 * @throws JSONException if unable to create json object
	 */
	public void streamResourcesAsJSON(Writer writer, Collection<R> resources, Date currentVersion, Date sinceVersion, String... additionalFields) throws IOException, JSONException {
		// The kind/data envelope is written by hand so the whole list never sits in memory. Each
		// resource is still built as a JSONObject and written raw.
		try (JsonWriter json = new JsonWriter(writer)) {
			json
			.beginObject()
			.name("kind").value("dispatch#" + typeIds)
			.name("data").beginObject()
			;
			
			if (currentVersion != null) {
				json.name("currentVersion").value(currentVersion.getTime());
			}
			if (sinceVersion != null) {
				json.name("sinceVersion").value(sinceVersion.getTime());
			}
			
			try (JsonWriter array = json.name(typeIds).beginArray()) {
				for (R r : resources) {
					JSONObject rj = getResourceAsJSON(r, additionalFields);
					json.jsonValue(rj.toString());
				}
				json
				.endArray()
				.endObject()
				.endObject()
				;
			}
		}
	}
	
   public void registerProcessing(Runnable action, R r) {
        // The id is cleared only if this call added it. A mark that was already present stays for
        // its owner.
        boolean changedProcessingState = false;
        try {
            changedProcessingState = setInProcessing(r.getId(), r);
            action.run();
        } finally {
            if (changedProcessingState) {
                clearInProcessing(r.getId());
            }
        }
    }

    public void registerProcessing(Runnable action, List<ResourceUpdate<R>> resources) {
        // Records, per id, whether this call added the mark, so only those marks are cleared
        // afterwards.
        Map<String, Boolean> changedProcessingState = new java.util.TreeMap<String, Boolean>();
        try {
            resources.forEach(r -> changedProcessingState.merge(r.getId(), setInProcessing(r.getId(), r.getResource()), Boolean::logicalOr));
            action.run();
        } catch (Exception ex) {
          ex.printStackTrace();
          throw ex;
        } finally {
            resources.forEach(r -> {
                if (changedProcessingState.getOrDefault(r.getId(),false)) {
                    clearInProcessing(r.getId());
                }
            });
        }
    }

    /**
     * Returns true only when the id was not already marked. r is null for deletions, and then no
     * flag is attached.
     */
    private boolean setInProcessing(String id, R r) {
        if (r != null) {
            r.getVersion().setProcessing(() -> inProcessing.contains(id));
        }
        return inProcessing.add(id);
    }

    private void clearInProcessing(String id) {
        inProcessing.remove(id);
    }


	
}

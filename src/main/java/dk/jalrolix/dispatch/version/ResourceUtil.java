package dk.jalrolix.dispatch.version;

import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.resource.ResourceUpdate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility functions for common operations on resources.
 *
 */
public class ResourceUtil {

    public static final String CHILD_UPDATES_PROPERTY_ID = "childUpdates";

    private static final Logger log = Logger.getLogger(ResourceUtil.class.getName());

    /**
     * Checks if a resource contains a property.
     * @param r the resource
     * @param propertyId the id of the property to check for
     * @return true if the resource has a value for the property
     */
    public static boolean hasProperty(AbstractResource r, String propertyId) {
        return r.getProperty(propertyId) != null;
    }

    /**
     * Checks if a property value equals a value on the resource
     * @param r the resource to query
     * @param propertyId the property id to check
     * @param value the value
     * @return true if the resource has the given value for the property
     */
    public static boolean propertyEquals(AbstractResource r, String propertyId, String value) {
        String v = r.getProperty(propertyId);
        return v != null && v.equals(value);
    }

    /**
     * Simple utility to merge two maps of property ids and values.
     * @param properties the first map
     * @param update the second map
     * @return a merged map containing any ids and values from the inputs
     */
    public static Map<String,String> mergeProperties(Map<String,String> properties, Map<String,String> update) {
        // On a key present in both maps the value from update wins. Neither input is modified, and
        // the result is sorted by key.
        TreeMap<String,String> map = new TreeMap<>(properties);
        map.putAll(update);
        return map;
    }

    /**
     * Simple utility to extract properties and values from a resource.
     * @param r the resource to supply properties for
     * @param ids the ids of the properties to extract
     * @return a newly constructed map containing the property ids and values
     */
    public static Map<String,String> copyProperties(AbstractResource r, Set<String> ids) {
        HashMap<String,String> copy = new HashMap<>();
        // Ids the resource lacks are still put, with a null value, so every requested id appears
        // as a key.
        ids.forEach(id->copy.put(id, r.getProperty(id)));
        return copy;
    }

    /**
     * Compares a resource with a filter of property ids for changed values.
     * @param prev the previous state of the resource
     * @param updated the updated state of the resource
     * @param filter the property ids to check
     * @return the changed values
     */
    public static Map<String,String> getChangedProperties(AbstractResource prev, AbstractResource updated, Set<String> filter) {
        Map<String,String> properties = new HashMap<>();
        for (String key : filter) {
            // With no previous state every filtered key counts as changed. A null value in the
            // result means the property was removed.
            if (prev == null || !Objects.equals(prev.getProperty(key), updated.getProperty(key))) {
                properties.put(key, updated.getProperty(key));
            }
        }
        return properties;
    }

    /**
     * Encodes a property map as a JSON string.
     * @param map the map to encode
     * @return the string encoding
     */
    public static String encodeProperties(Map<String,String> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> e : map.entrySet()) {
            String value = e.getValue();
            try {
                // Null values are written as JSON null so decodeProperties gives them back as null
                // rather than dropping the key.
                json.put(e.getKey(), value != null ? value : JSONObject.NULL);
            } catch (JSONException ex) {
                log.log(Level.SEVERE, "Exception while encoding properties, property="+e.getKey()+", value="+value, ex);
            }
        }
        return json.toString();
    }

    /**
     * Decodes a property map from a JSON string.
     * @param encoding the string to decode
     * @return the property map
     */
    public static Map<String,String> decodeProperties(String encoding) {
        try {
            JSONObject json = new JSONObject(encoding);
            return decodeProperties(json);
        } catch (JSONException e) {
            log.log(Level.SEVERE, "Exception while decoding properties: "+encoding, e);
            // Unparseable input is logged and yields an empty mutable map instead of an exception.
            return new HashMap<>();
        }
    }

    /**
     * Decodes a property map from a JSON object.
     * @param json the object to decode
     * @return the property map
     * @throws JSONException if the object cannot be decoded
     */
    public static Map<String,String> decodeProperties(JSONObject json) throws JSONException {
        Map<String,String> result = new HashMap<>();
        Iterator<?> it = json.keys();
        while (it.hasNext()) {
            Object next = it.next();
            if (next instanceof String key) {
                result.put(key, json.isNull(key) ? null : json.getString(key));
            }
        }
        return result;
    }

    /**
     * Encodes and sets a map of changes to child resources in the given property map.
     * @param properties the map to add the child changes
     * @param childProperties the child changes
     */
    public static void setChildProperties(Map<String,String> properties, Map<String,Map<String,String>> childProperties) {
        // Encoded twice: each child map becomes a JSON string, and those strings are themselves
        // encoded. For example {"c1":{"x":"1"}} is stored as {"c1":"{\"x\":\"1\"}"}.
        Map<String,String> m = childProperties.entrySet().stream().collect(Collectors.toMap(e->e.getKey(), e->encodeProperties(e.getValue())));
        properties.put(CHILD_UPDATES_PROPERTY_ID, encodeProperties(m));
    }

    /**
     * Extracts and decodes a child change map from a resource.
     * @param updated the resource to extract the child changes from
     * @return the child changes
     */
    public static Map<String,Map<String,String>> getChildProperties(AbstractResource updated) {
        Map<String, Map<String, String>> map = new HashMap<>();
        String encoding = updated.getProperty(CHILD_UPDATES_PROPERTY_ID);
        if (encoding != null) {
            try {
                JSONObject json = new JSONObject(encoding);
                Map<String,String> m = decodeProperties(json);
                // Each inner string goes through decodeProperties(String), which returns an empty
                // map on error, so one bad child does not fail the whole decode.
                map = m.entrySet().stream().collect(Collectors.toMap(e->e.getKey(), e->decodeProperties(e.getValue())));
            } catch (JSONException e) {
                // If the outer encoding is bad, the empty map from above is returned.
                log.log(Level.SEVERE, "Exception while decoding child properties: "+encoding, e);
            }
        }
        return map;
    }

    /**
     * Extract the id from a list of resources.
     * @param <R> the resource type
     * @param list the list of resources
     * @return the list of ids
     */
    public static <R extends AbstractResource> List<String> getIds(List<R> list) {
        return list.stream().map(AbstractResource::getId).collect(Collectors.toList());
    }

    /**
     * Extract ids in a list of resource updates.
     * @param <R> the resource type of the updates
     * @param updates the list of resource updates
     * @return the updated ids
     */
    public static <R extends AbstractResource> List<String> getUpdatedIds(List<ResourceUpdate<R>> updates) {
        // Drops null ids and repeats, keeping the order in which ids first appear.
        return updates.stream().map(ResourceUpdate::getId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
    }

    /**
     * Extract and concatenate ids of a list of resources.
     * @param list the resources to query
     * @return a comma separated list of the ids of the given resources
     */
    public static String getIdsString(List<? extends AbstractResource> list) {
        return list.stream().map(AbstractResource::getId).collect(Collectors.joining(","));
    }

    /**
     * Performs a batch load of resources by id.
     * @param <R> the resource type
     * @param service the resource service
     * @param ids the ids to load
     * @return the list of loaded resources
     */
    public static <R extends AbstractResource> List<R> mapToResource(ResourceService<R> service, List<String> ids) {
        // The service is called once per id; ids that resolve to null are dropped, so the result
        // can be shorter than the input.
        return ids.stream().map(service::getResource).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Removes resources marked as deleted from the given list.
     * @param <R> the resource type
     * @param list the list to prune from deleted resources
     * @return the pruned list
     */
    public static <R extends AbstractResource> List<R> pruneDeleted(List<R> list) {
        // Returns a new list and leaves the input unchanged.
        return list.stream().filter(r->!r.getVersion().isDeleted()).collect(Collectors.toList());
    }

    private static Object normalizeJSON(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            return normalizeJSON((JSONObject)json);
        } else if (json instanceof JSONArray) {
            return normalizeJSON((JSONArray)json);
        } else if (json instanceof String s) {
            try {
                // A string holding JSON is parsed and normalized recursively, so nested encodings
                // such as childUpdates become structure. An object is tried before an array; any
                // other string is kept as it is.
                return normalizeJSON(new JSONObject(s));
            } catch (JSONException e1) {
                try {
                    return normalizeJSON(new JSONArray(s));
                } catch (JSONException e2) {
                    return s;
                }
            }
        } else {
            return json;
        }
    }

    public static JSONObject normalizeJSON(JSONObject json) throws JSONException {
        JSONObject result = new JSONObject();
        Iterator<?> it = json.keys();
        while (it.hasNext()) {
            Object next = it.next();
            if (next instanceof String key) {
                // org.json's put removes the key when given null, so JSON null entries are left
                // out of the result.
                result.put(key, json.isNull(key) ? null : normalizeJSON(json.get(key)));
            }
        }
        return result;
    }

    private static JSONArray normalizeJSON(JSONArray array) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i=0; i<array.length(); i++) {
            Object json = array.get(i);
            result.put(normalizeJSON(json));
        }
        return result;
    }
}

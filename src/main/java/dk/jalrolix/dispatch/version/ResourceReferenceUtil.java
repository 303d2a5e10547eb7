/*
 * Encodes and decodes the sets of resource references that resources keep as a string property,
 * and answers questions about them. Encoding groups references by id into one JSON object, where
 * each id maps to a chain of property objects linked through "_next". Decoding accepts that form,
 * a JSON array per id, a single bare id, or a comma-separated list of bare ids. Instance methods
 * read the property named by referencePropertyId from a resource and pass its value to the static
 * decoder, so each instance is bound to one property id and holds no other state.
 */
package dk.jalrolix.dispatch.version;

import dk.jalrolix.dispatch.MultiTenantSafe;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for creating indices to facilitate fast lookups of references,
 * that is, looking up resource ids from other resources.
 *
 * NB: This class may be used concurrently in multiple threads without leaking tenant isolation.
 */
@MultiTenantSafe
public class ResourceReferenceUtil {

    protected static final Logger log = Logger.getLogger(ResourceReferenceUtil.class.getName());

    /**
     * Names the resource property whose value holds the encoded references; it is fixed at
     * construction.
     */
    protected final String referencePropertyId;

    public ResourceReferenceUtil(String referencePropertyId) {
        this.referencePropertyId = referencePropertyId;
    }

    public String getReferencePropertyId() {
        return referencePropertyId;
    }

    /**
     * Encodes a single reference as a String.
     * @param reference the reference to encode
     * @return the string encoding
     */
    public static String encodeResourceReference(ResourceReference reference) {
        return encodeResourceReferences(Arrays.asList(reference));
    }

    /**
     * Encodes a set of references as a String.
     * @param references the reference to encode
     * @return the string encoding
     */
    public static String encodeResourceReferences(Collection<? extends ResourceReference> references) {
        // Groups property maps by reference id in id order, and references that share an id keep
        // their input order in the list.
        Map<String, List<JSONObject>> objects = new TreeMap<>();
        JSONObject s = new JSONObject();
        for (ResourceReference rr : references) {
            objects.computeIfAbsent(rr.getReferenceId(), x->new LinkedList<>()).add(new JSONObject(rr.getProperties()));
        }
        objects.forEach((id,l)->{
            try {
                if (l.size() > 0) {
                    // Links the objects into a chain: the first becomes the value under the id,
                    // and each later one is put under "_next" of the one before. For example,
                    // references to "a" with {x=1} and then {x=2} encode as
                    // {"a":{"x":"1","_next":{"x":"2"}}}.
                    JSONObject top = l.remove(0);
                    JSONObject a = top;
                    for (JSONObject b : l) {
                        a.put("_next", b);
                        a = b;
                    }
                    s.put(id, top);
                }
            } catch (JSONException e) {
                log.log(Level.SEVERE, "could not encode resource reference properties <reourcesId="+id+">", e);
            }
        });
        return s.toString();
    }

    /**
     * Get the first resource reference extracted from a String.
     * @param p the string encoding
     * @return the first reference, or null if no reference found
     */
    public static ResourceReference getResourceReference(String p) {
        // Takes the first element in the set's iteration order; blank input or an unparsable
        // string gives null.
        return getResourceReferences(p).stream().findFirst().orElse(null);
    }

    /**
     * Get all resource references extracted from a String.
     * @param p the string encoding
     * @return all references found
     */
    public static Set<ResourceReference> getResourceReferences(String p) {
        // Null, empty or whitespace-only input yields an immutable empty set.
        if (p == null || p.trim().length() == 0) {
            return Collections.emptySet();
        }
        Set<ResourceReference> refs;
        // Text starting with "{" is parsed as JSON; anything else is taken as bare ids, so "a, b"
        // gives references "a" and "b" with no properties.
        if (p.startsWith("{")) {
            try {
                JSONObject o = new JSONObject(p);
                refs = parseReferences(o);
            } catch (JSONException e1) {
                log.log(Level.SEVERE, "could not parse resource references as JSON <references"+p+">", e1);
                refs = Collections.emptySet();
            }
        } else if (!p.contains(",")) {
            refs = parseReferences(p);
        } else {
            refs = parseReferences(p.split(","));
        }
        return refs;
    }

    private static Set<ResourceReference> parseReferences(String... references) {
        Set<ResourceReference> refs = new HashSet<>();
        for (String r : references) {
            refs.add(new ResourceReference(r.trim()));
        }
        return refs;
    }

    private static Set<ResourceReference> parseReferences(JSONObject references) {
        // Keeps the order in which references are decoded, and references that are equal by id and
        // properties collapse into one.
        Set<ResourceReference> refs = new LinkedHashSet<>();
        Iterator<?> iter = references.keys();
        while (iter.hasNext()) {
            String resourceId = (String)iter.next();
            // Holds the last decoded properties so the catch branch can still add a reference for
            // this id, with empty properties if decoding failed before the first link.
            Map<String,String> properties = Map.of();
            try {
                // An array value yields one reference per element.
                JSONArray props = references.optJSONArray(resourceId);
                if (props != null) {
                    for (int i=0; i<props.length(); i++) {
                        refs.add(new ResourceReference(resourceId, decodeProperties(props.getJSONObject(i))));
                    }
                } else {
                    // Otherwise walks the "_next" chain and strips "_next" from each link before
                    // decoding, so the link does not appear as a property; this changes the parsed
                    // object.
                    for (JSONObject prop = references.getJSONObject(resourceId); prop != null;) {
                        JSONObject next = prop.optJSONObject("_next");
                        if (next != null) {
                            prop.remove("_next");
                        }
                        properties = decodeProperties(prop);
                        refs.add(new ResourceReference(resourceId, properties));
                        prop = next;
                    }
                }
            } catch (JSONException e) {
                log.log(Level.SEVERE, "could not parse resource reference properties <resourcesId="+resourceId+">,<references"+references+">", e);
                refs.add(new ResourceReference(resourceId, properties));
            }
        }
        return refs;
    }

    public Set<ResourceReference> getResourceReferences(AbstractResource e) {
        String p = e.getProperty(referencePropertyId);
        return getResourceReferences(p);
    }

    public boolean hasReference(AbstractResource r) {
        Set<ResourceReference> p = getResourceReferences(r);
        return !p.isEmpty();
    }

    public boolean hasReferences(AbstractResource e, String... references) {
        Set<ResourceReference> p = getResourceReferences(e);
        if (p.isEmpty()) {
            // A resource with no references matches only an empty query.
            return references.length == 0;
        }
        Set<String> refs = new HashSet<>(p.size());
        for (ResourceReference rr : p) {
            refs.add(rr.getReferenceId());
        }
        for (String q : references) {
            if (!refs.contains(q))
                return false;
        }
        return true;
    }

    public List<ResourceReference> getReferences(AbstractResource e, String reference) {
        // Can return several entries for one id when the references to it carry different
        // properties; the list is unmodifiable.
        return getResourceReferences(e).stream().filter(rr->rr.getReferenceId().equals(reference)).toList();
    }

    public boolean referencesChanged(AbstractResource prev, AbstractResource current) {
        String s1 = prev != null ? prev.getProperty(referencePropertyId) : null;
        String s2 = current.getProperty(referencePropertyId);
        // If either side lacks the property, the references have changed only when exactly one
        // side has it; a null prev counts as lacking it.
        if (s1 == null || s2 == null) {
            return s1 != null || s2 != null;
        }
        // Compares the decoded sets rather than the raw strings, so "a,b" and "b, a" count as
        // unchanged.
        return !getResourceReferences(s1).equals(getResourceReferences(s2));
    }

    private static Map<String,String> decodeProperties(JSONObject json) {
        Map<String,String> result = new HashMap<>();
        try {
            Iterator<?> it = json.keys();
            while (it.hasNext()) {
                Object next = it.next();
                if (next instanceof String key) {
                    // A JSON null becomes a null value; if an exception stops the loop, it is
                    // logged and the properties decoded so far are returned.
                    result.put(key, json.isNull(key) ? null : json.getString(key));
                }
            }
        } catch (JSONException e) {
            log.severe("Exception while decoding properties: "+json);
        }
        return result;
    }

    public static Set<ResourceReference> getResourceReferences(List<? extends AbstractResource> resources) {
        // Makes one reference per resource id with no properties; the set drops repeated ids.
        return resources.stream().map(AbstractResource::getId).map(ResourceReference::new).collect(Collectors.toSet());
    }

}

/*
 * Converts visit profiles between the JSON strings stored in a resource's properties and
 * VisitProfile objects, passing the JSON mapping to a VisitProfileJSON instance. Subclasses choose
 * the property key that holds the profile and the resource type it applies to. When deltas are
 * requested, every property whose key starts with "delta#" is decoded and applied to a modifiable
 * profile, largest delta first. Encoding and decoding failures are logged and give null or an
 * empty list instead of throwing.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.time.PartOfDayUtil;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProfileEncoder {
    
    protected static final Logger log = Logger.getLogger(ProfileEncoder.class.getName());

    protected final PartOfDayUtil partOfDayUtil;
    
    private final VisitProfileJSON jsonEncoder;

    public ProfileEncoder(PropertyService propertyService, VisitProfileJSON jsonEncoder) {
        // Built once from the property service and handed to every profile and delta decode.
        this.partOfDayUtil = new PartOfDayUtil(propertyService);
        this.jsonEncoder = jsonEncoder;
    }
    
    public abstract String getPropertyId();
    
    protected abstract Class<? extends AbstractResource> getSourceType();
    
    
    
    public String encode(VisitProfile profile) {
        try {
            return jsonEncoder.encode(profile).toString();
        } catch(JSONException e) {
            log.log(Level.WARNING, "Could not encode profile, id=" + profile.getId(), e);
            // The failure is swallowed here, so callers must handle a null string.
            return null;
        }
    }
    
    
    
    private VisitProfile decode(String id, String json) {
        try {
            return jsonEncoder.decode(new JSONObject(json), partOfDayUtil);
        } catch (JSONException | ParseException e) {
            log.log(Level.WARNING, "Could not decode profile, id=" + id, e);
            return null;
        }
    }
    
    public VisitProfile getVisitProfile(ActivityLog al, boolean includeDeltas) {
        // A log of another resource type gets null before any of its properties are read.
        if(!al.getSourceType().equals(getSourceType())) {
            return null;
        }
        // A missing property and a decode failure both end as null, so the result does not tell
        // them apart.
        VisitProfile p = Optional.ofNullable(al.getProperty(getPropertyId())).map(s -> decode(al.getId(), s)).orElse(null);
        if(includeDeltas && p instanceof VisitProfileModifiable) {
            Map<String, Collection<VisitProfileDelta>> deltas = getDeltas(al);
            // Deltas from all delta ids are merged and sorted by getDelta in descending order (5,
            // 2, -1), and only a VisitProfileModifiable profile receives them.
            deltas.values().stream().flatMap(Collection::stream).sorted((a, b) -> -Integer.compare(a.getDelta(), b.getDelta())).forEach(((VisitProfileModifiable) p)::applyDelta);
        }
        return p;
    }

    
    
    
    
    
    public JSONObject encode(Collection<VisitProfileDelta> deltas) throws JSONException {
        JSONObject json = new JSONObject();

        JSONArray array = new JSONArray();
        for(VisitProfileDelta delta : deltas) {
            array.put(jsonEncoder.encodeDelta(delta));
        }
        json.put("deltas", array);

        return json;
    }
    
    public Map<String, Collection<VisitProfileDelta>> getDeltas(AbstractResource ac) {
        if(ac == null) {
            return Map.of();
        }
        // The "delta#" prefix is stripped to form the map key, so "delta#42" becomes "42";
        // distinct property keys give distinct suffixes.
        return ac.getProperties().entrySet().stream().
                filter(e -> e.getKey().startsWith("delta#")).
                collect(Collectors.toMap(
                        e -> e.getKey().substring("delta#".length()),
                        e -> {
                            String json = e.getValue();
                            try {
                                return jsonEncoder.decodeDeltas(new JSONObject(json), partOfDayUtil);
                            } catch (JSONException | ParseException e1) {
                                log.log(Level.WARNING, "Could not decode profile deltas, id=" + ac.getId() + ", deltaId=" + e.getKey(), e1);
                                // A delta entry that cannot be decoded keeps its key with an empty
                                // list, so the other entries still load.
                                return List.of();
                            }
                        }));
    }
}

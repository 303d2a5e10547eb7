/*
 * Converts visit profiles to and from JSON strings and rebuilds a profile from a resource's
 * properties. The stored profile sits in the "visitprofile" property, and deltas sit in properties
 * whose keys begin with "delta#". getVisitProfile decodes the stored profile and can then replay
 * every stored delta on it. Failures are logged or printed and give null or an empty list instead
 * of an exception.
 */
package dk.jalrolix.dispatch.visitprofile;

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

import org.json.JSONException;
import org.json.JSONObject;

public class VisitProfileEncoder {
    protected final static Logger log = Logger.getLogger(VisitProfileEncoder.class.getName());
    protected final PartOfDayUtil partOfDayUtil;

    public VisitProfileEncoder(PropertyService propertyService) {
        this.partOfDayUtil = new PartOfDayUtil(propertyService);
    }

    /**
     * Logs a warning with the profile id and returns null when encoding fails.
     */
    public static String encode(VisitProfile f) {
        try {
            return VisitProfileJSON.encode(f).toString();
        } catch (JSONException e) {
            log.log(Level.WARNING, "Could not encode profile, id=" + f.getId(), e);
        }
        return null;
    }

    /**
     * Decoding depends on the partOfDayUtil built in the constructor. A malformed string gives
     * null after a warning.
     */
    private VisitProfile decode(String id, String json) {
        try {
            return VisitProfileJSON.decode(new JSONObject(json), partOfDayUtil);
        } catch (JSONException | ParseException e) {
            log.log(Level.WARNING, "Could not decode profile, id=" + id, e);
        }
        return null;
    }

    public VisitProfile getVisitProfile(AbstractResource al, boolean includeDeltas) {

        // The result is null when the property is absent or fails to decode.
        VisitProfile p = Optional.ofNullable(al.getProperty("visitprofile")).map(s -> decode(al.getId(), s)).orElse(null);
        // Deltas are replayed only on a modifiable profile. Any other profile is returned as
        // decoded.
        if (includeDeltas && p instanceof VisitProfileModifiable) {
            final Map<String, Collection<VisitProfileDelta>> deltas = getDeltas(al);
            // Deltas from every key are merged and sorted by getDelta in descending order, because
            // the comparison is negated. For example, deltas 3, 1 and 5 are applied as 5, 3, 1.
            deltas.values().stream().flatMap(Collection::stream).sorted((a, b) -> -Integer.compare(a.getDelta(), b.getDelta())).forEach(((VisitProfileModifiable) p)::applyDelta);
        }

        return p;
    }
    
    public Map<String, Collection<VisitProfileDelta>> getDeltas(AbstractResource ac) {
        if(ac == null){
            return Map.of();
        }
        // A key "delta#abc" maps to "abc". The keys stay unique because they all share the same
        // stripped prefix.
        return ac.getProperties().entrySet().stream().filter(e -> e.getKey().startsWith("delta#")).collect(Collectors.toMap(e -> e.getKey().substring("delta#".length()), e -> {
            final String json = e.getValue();
            try {
                return VisitProfileJSON.decodeDeltas(new JSONObject(json), partOfDayUtil);
            } catch (JSONException | ParseException ex) {
                // An unparseable delta entry becomes an empty list under its key, so the other
                // entries still load.
                ex.printStackTrace();
            }
            return List.of();
        }));
    }

}

/*
 * Converts between sorted sets of periods and a JSON array kept as text in one string property.
 * The instance methods use the property key set at construction. The static methods work on JSON
 * text or on a resource's own period set. Reading tolerates bad input by logging it and falling
 * back to empty or partial results.
 */
package dk.jalrolix.dispatch.version;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.TimeUtility;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MultiTenantSafe
public class DateAnnotatedResourceUtil {

    /**
     * The from and to keys are always written, possibly as null. The two time keys, reason and
     * properties may be absent on read and get defaults then.
     */
    private static final String JSON_FROM = "from";
    private static final String JSON_FROM_TIME_OF_DAY = "fromTimeOfDay";
    private static final String JSON_TO = "to";
    private static final String JSON_TO_TIME_OF_DAY = "toTimeOfDay";
    private static final String JSON_PROPERTIES = "properties";
    private static final String JSON_REASON = "reason";

    private static final Logger log = Logger.getLogger(DateAnnotatedResourceUtil.class.getName());

    private String propertyId;

    public DateAnnotatedResourceUtil(String propertyId) {
        this.propertyId = propertyId;
    }

    /**
     * Two absent properties count as unchanged.
     */
    public boolean changedAnnotatedPeriods(AbstractResource before, AbstractResource after) {
        String p1 = before.getProperty(propertyId);
        String p2 = after.getProperty(propertyId);
        return !Objects.equals(p1, p2);
    }

    /**
     * A missing property reads as null and so gives an empty set.
     */
    public SortedSet<ActiveResourceInactivePeriod> getAnnotatedPeriods(AbstractResource r) {
        String p = r.getProperty(propertyId);
        return getAnnotatedPeriodsFromJSON(p);
    }

    public static String getAnnotation(ActiveResource r, LocalDate d) {
        SortedSet<ActiveResourceInactivePeriod> set = r.getInactivePeriods();

        // The probe ends on d with time -1. Because periods sort by end first, tailSet skips every
        // period that ended before d and keeps periods with no end. The loop then returns the
        // earliest-ending period that includes d.
        for (ActiveResourceInactivePeriod ip : set.tailSet(new ActiveResourceInactivePeriod(TimeUtility.firstDate(), -1, d, -1, "", new TreeMap<>()))) {
            if (ip.includes(d, -1)) {
                return ip.getReason();
            }
        }
        return null;
    }

    public static SortedSet<ActiveResourceInactivePeriod> getAnnotatedPeriodsFromJSON(String json) {
        // Null JSON, or text that is not a JSON array, gives a new empty set; the second case is
        // logged.
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                TreeSet<ActiveResourceInactivePeriod> set = new TreeSet<>();
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject o = array.getJSONObject(i);
                        LocalDate from = DateFormatter.parseDateOrNull(o.getString(JSON_FROM));
                        // Defaults on read: a missing time becomes -1, a missing reason becomes
                        // "?", and missing properties become an empty map.
                        int fromTimeOfDay = (o.has(JSON_FROM_TIME_OF_DAY) ? o.getInt(JSON_FROM_TIME_OF_DAY) : -1);
                        LocalDate to = DateFormatter.parseDateOrNull(o.getString(JSON_TO));
                        int toTimeOfDay = (o.has(JSON_TO_TIME_OF_DAY) ? o.getInt(JSON_TO_TIME_OF_DAY) : -1);
                        String reason = (o.has(JSON_REASON) ? o.getString(JSON_REASON) : "?");
                        Map<String, String> prop = (o.has(JSON_PROPERTIES) ? ResourceUtil.decodeProperties(o.getString(JSON_PROPERTIES)) : new HashMap<>());
                        // Periods that compare equal collapse into one entry in the TreeSet.
                        set.add(new ActiveResourceInactivePeriod(from, fromTimeOfDay, to, toTimeOfDay, reason, prop));
                    } catch (ParseException e) {
                        log.log(Level.SEVERE, "Could not parse annotated period", e);
                    }
                }
                return set;
            } catch (JSONException e) {
                log.log(Level.SEVERE, "Could not parse annotated periods", e);
            }
        }
        return new TreeSet<>();
    }

    public static JSONArray getAnnotatedPeriodsPropertyAsJSON(Collection<ActiveResourceInactivePeriod> periods) {
        JSONArray array = new JSONArray();

        for (ActiveResourceInactivePeriod p : periods) {
            JSONObject o = new JSONObject();
            try {
                o.put(JSON_FROM, DateFormatter.formatDateOrNull(p.getFrom()));
                // A -1 time is left out, and parsing turns the missing key back into -1.
                if (p.getFromTimeOfDay() != -1) {
                    o.put(JSON_FROM_TIME_OF_DAY, p.getFromTimeOfDay());
                }
                o.put(JSON_TO, DateFormatter.formatDateOrNull(p.getTo()));
                if (p.getToTimeOfDay() != -1) {
                    o.put(JSON_TO_TIME_OF_DAY, p.getToTimeOfDay());
                }
                o.put(JSON_REASON, p.getReason());
                if (!p.getProperties().isEmpty()) {
                    // The properties are encoded from a sorted copy, so keys come out in a stable
                    // order. An empty map is omitted.
                    o.put(JSON_PROPERTIES, ResourceUtil.encodeProperties(new TreeMap<>(p.getProperties())));
                }
                array.put(o);
            } catch (JSONException e) {
                log.log(Level.SEVERE, "Could not encode annotated period", e);
            }
        }
        return array;
    }

    public void setAnnotatedPeriodsProperty(Map<String, String> properties, Collection<ActiveResourceInactivePeriod> periods) {
        if (periods.isEmpty()) {
            // An empty collection writes a null value, which getAnnotatedPeriods reads back as an
            // empty set.
            properties.put(propertyId, null);
        } else {
            JSONArray array = getAnnotatedPeriodsPropertyAsJSON(periods);
            properties.put(propertyId, array.toString());
        }
    }

}

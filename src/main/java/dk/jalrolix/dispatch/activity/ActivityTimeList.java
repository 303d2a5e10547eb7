/*
 * Holds time values per activity type id for one time interval, and reads and writes the text form
 * "type:time" with entries joined by ",". encode writes the types in sorted order and floors each
 * value, so decode(encode(x)) drops fractions: {b:2.9, a:1.0} becomes "a:1.0,b:2.0". combine sums
 * several lists per type.
 */
package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.activity.type.ActivityType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ActivityTimeList {

    private Map<String, Double> typeTimes;

    /**
     * Merge a list of time lists by summed time per activity type
     */
    static ActivityTimeList combine(List<ActivityTimeList> lists) {
        // Sums per type in sorted order: [{a:2,b:1},{a:3}] yields {a:5,b:1}.
        TreeMap<String, Double> map = new TreeMap<>();
        lists.forEach(l -> l.typeTimes.forEach((key, value) -> map.merge(key, value, Double::sum)));
        return new ActivityTimeList(map);

    }

    /**
     * Stores the given map itself, so putValue also changes the caller's map, and a HashMap
     * argument keeps no type order.
     */
    public ActivityTimeList(Map<String, Double> typeTimes) {
        this.typeTimes = typeTimes;
    }

    public ActivityTimeList() {
        this.typeTimes = new TreeMap<>();
    }

    public Double getTime(ActivityType type) {
        return getTime(type.getId());
    }

    /**
     * Returns null for a type with no entry.
     */
    public Double getTime(String typeId) {
        Double v = typeTimes.get(typeId);
        return v != null ? v : null;
    }

    public boolean hasValueForType(String type) {
        return typeTimes.containsKey(type);
    }

    public String encode() {
        StringBuilder sb = new StringBuilder();
        // The keys are copied into a TreeSet so output is ordered even for a HashMap, and null
        // values are skipped entirely.
        for (String type : new TreeSet<>(typeTimes.keySet())) {
            Double v = typeTimes.get(type);
            if (v != null) {
                if (sb.length() != 0) {
                    sb.append(ActivityProfileDayRouteUtil.MINUTEEND);
                }
                sb.append(type + ActivityProfileDayRouteUtil.ACTIVITYTYPEEND + Math.floor(v));
            }
        }
        String result = sb.toString();
        return result;
    }

    /**
     * A null string gives an empty list. Entries without exactly one ":" are skipped, and a time
     * that fails to parse is printed and skipped.
     */
    public static ActivityTimeList decode(String al) {
        Map<String, Double> types = new HashMap<>();
        if (al != null) {
            for (String typeTime : al.split(ActivityProfileDayRouteUtil.MINUTEEND)) {
                String[] tt = typeTime.split(ActivityProfileDayRouteUtil.ACTIVITYTYPEEND);
                if (tt.length == 2) {
                    try {
                        types.put(tt[0], Double.parseDouble(tt[1]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return new ActivityTimeList(types);
    }

    public Set<String> getActivityTypes() {
        // A live view of the map's keys, not a copy.
        return typeTimes.keySet();
    }

    public void putValue(String at, double time) {
        typeTimes.put(at, time);
    }
}

/*
 * Reads and writes the intervals a service agreement keeps as one JSON object under
 * DayTimeInterval.PROPERTY_ID. Each key is a part-of-day id and each value is that slot's property
 * map. Lookup, ordering and the named parts of the day are delegated to a PartOfDayUtil built from
 * the property service. getTimeSlots(sa, boolean) is the decoder that the other lookups and the
 * change check build on, while encodeResource and setTimeSlot write the reverse form. Decoding
 * errors are logged, and the slots collected before the error are still returned.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.PartOfDayUtil;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class DayTimeIntervalUtil {

    protected final static Logger log = Logger.getLogger(DayTimeIntervalUtil.class.getName());

    PartOfDayUtil partOfDayUtil;

    public DayTimeIntervalUtil(PropertyService propertyService) {
        partOfDayUtil = new PartOfDayUtil(propertyService);
    }

    public PartOfDay getTimeSlot(String id) {
        return partOfDayUtil.getTimeSlot(id);
    }

    public int compareTo(DayTimeInterval timeSlot1, DayTimeInterval timeSlot2) {
        return partOfDayUtil.compareTo(timeSlot1.getPartOfDay(),timeSlot2.getPartOfDay());
    }

    public int compareTo(PartOfDay timeSlot1, PartOfDay timeSlot2) {
        return partOfDayUtil.compareTo(timeSlot1, timeSlot2);
    }

    public static boolean isUsingTimeSlots(ServiceAgreement sa) {
        VisitFrequency freq = sa.getVisitFrequency();
        // Slots apply only to an EveryNthWeek frequency with every equal to 1 and count equal to
        // 0.
        return freq.getKind() == VisitFrequency.Kind.EveryNthWeek && freq.every() == 1 && freq.count() == 0;
    }

    public DayTimeInterval getTimeSlots(ServiceAgreement sa, String id) {
        // Searches only slots with a positive duration and returns null when none has the id.
        return getTimeSlots(sa,false)
                    .stream()
                    .filter((ts) -> ts.getId().equals(id))
                    .findFirst().orElse(null);
    }

    public DayTimeInterval getTimeSlots(ServiceAgreement sa, int minutOnDay) {
        // A slot matches if its window, excluding its last minute, contains either the minute
        // itself or the value When.afterMidnight gives for it. The first match in key order wins,
        // otherwise null.
        return getTimeSlots(sa,false)
                    .stream()
                    .filter((ts) -> ts.getPartOfDay().getWhen().containsExcludeLastMinute(minutOnDay) || ts.getPartOfDay().getWhen().containsExcludeLastMinute(When.afterMidnight(minutOnDay)))
                    .findFirst().orElse(null);
    }


    public PartOfDay getContainingTimeSlot(ServiceAgreement sa, int minutOnDay) {
        List<DayTimeInterval> saSlots = getTimeSlots(sa, false);
        // Falls back to the all-day slot when the agreement has no positive-duration slot or has
        // the all-day slot itself. Otherwise the global slot for the minute is returned, whether
        // or not the agreement has that slot.
        if (saSlots.isEmpty() || saSlots.stream().map(DayTimeInterval::getId).anyMatch(partOfDayUtil.getAllDay().getId()::equals)) {
            return partOfDayUtil.getAllDay();
        } else {
            return getTimeSlot(minutOnDay);
        }
    }

    public PartOfDay getTimeSlot(int time) {
        return partOfDayUtil.getTimeSlot(time);
    }

    public List<DayTimeInterval> updateTimeSlots(Map<String,String> durations, Map<String,String> frequencies) {
         // Builds one interval per duration entry. A frequency is added only when one exists under
         // the same key, and frequencies without a matching duration are dropped.
         return durations
                    .entrySet()
                    .stream()
                    .map( (e) -> {
                        // TreeMap keeps the property keys sorted by name.
                        Map<String,String> properties = new TreeMap<>();
                        properties.put(DayTimeInterval.PROPERTY_ID_DURATION,e.getValue());
                        Optional.ofNullable(frequencies.get(e.getKey())).ifPresent((v) -> properties.put(DayTimeInterval.PROPERTY_ID_FREQUENCY,v));
                        PartOfDay model = getTimeSlot(e.getKey());
                        return new DayTimeInterval(model,properties);
                    })
                    .collect(Collectors.toList());
    }

    public static String encodeResource(List<DayTimeInterval> groups) {
        JSONObject array = new JSONObject();
        groups.forEach( (ts) -> {
            try {
                // A failing slot is logged and left out while the rest are still encoded. A
                // repeated id overwrites the earlier entry.
                array.put(ts.getId(), new JSONObject(ts.getProperties()));
            } catch (Exception e) {
                log.log(Level.SEVERE,"Exception while encoding time slot: "+ts.getId(),e);
            }
        });
        return array.toString();
    }

    public boolean changedTimeSlots(ServiceAgreement prev, ServiceAgreement current) {
        List<DayTimeInterval> timeSlotsPrev = getTimeSlots(prev,false), timeSlotsCurrent = getTimeSlots(current,false);

        // Because equality is by part of day only, this detects added or removed slots; changes
        // within a slot are checked next.
        boolean sameSlots = new HashSet<DayTimeInterval>(timeSlotsPrev).equals(new HashSet<DayTimeInterval>(timeSlotsCurrent));
        if(!sameSlots) return true;

        // Compare durations
        Map<String,Map<String,String>> frequenciesPrev = timeSlotsPrev.stream().collect(Collectors.toMap((s) -> s.getId(),(s) -> s.getProperties()));
        // Comparing the whole property maps also catches a changed frequency, not just a changed
        // duration.
        Map<String,Map<String,String>> frequenciesCurrent = timeSlotsCurrent.stream().collect(Collectors.toMap((s) -> s.getId(),(s) -> s.getProperties()));

        return !frequenciesPrev.equals(frequenciesCurrent);
    }

    public Set<PartOfDay> getPartsOfDay(ServiceAgreement sa) {
        return getTimeSlots(sa,false).stream().map(DayTimeInterval::getPartOfDay).collect(Collectors.toSet());
    }

    /**
     * With includeZeroDuration false, slots whose duration is zero, missing or unparsable are
     * dropped. Non-string keys, unknown ids and empty property maps are always skipped.
     */
    public List<DayTimeInterval> getTimeSlots(ServiceAgreement sa,boolean includeZeroDuration) {
        List<DayTimeInterval> slots = new LinkedList<>();
        String timeSlotsText = sa.getProperty(DayTimeInterval.PROPERTY_ID);
        if(timeSlotsText != null) try {
            JSONObject json = new JSONObject(timeSlotsText);
            Iterator<?> it = json.keys();
            while(it.hasNext()) { Object next = it.next(); if(next instanceof String) { String key = (String)next;
                DayTimeInterval slot = getTimeSlot(key,ResourceUtil.decodeProperties(json.getJSONObject(key)));
                if(slot != null && (includeZeroDuration || slot.getDuration() > 0)) slots.add(slot);
            }}
        } catch(Exception ex) {log.log(Level.SEVERE,"Exception while decoding time slot: "+timeSlotsText,ex);}
        return slots;
    }

    private DayTimeInterval getTimeSlot(String key, Map<String,String> properties) {
        PartOfDay model = getTimeSlot(key);
        // Null for an unknown id or an empty property map, which getTimeSlots then skips.
        if(model != null && !properties.isEmpty()) return new DayTimeInterval(model,properties);
        return null;
    }

    public static void setTimeSlot(Map<String,String> properties, List<DayTimeInterval> durationTimeSlot) {
        // Replaces any previous value under the key with the freshly encoded list.
        properties.put(DayTimeInterval.PROPERTY_ID,DayTimeIntervalUtil.encodeResource(durationTimeSlot));
    }

    public static int getDuration(List<DayTimeInterval> durationTimeSlot) {
        // Sum of the slot durations; an empty list gives 0.
        return durationTimeSlot.stream().map((d) -> d.getDuration()).reduce(0, Integer::sum);
    }

    public PartOfDay getAllDay() {
        return partOfDayUtil.getAllDay();
    }

    public PartOfDay getDay() {
        return partOfDayUtil.getDay();
    }

    public PartOfDay getEvening() {
        return partOfDayUtil.getEvening();
    }

    public PartOfDay getNight() {
        return partOfDayUtil.getNight();
    }

    public String getAbbrevation(PartOfDay e) {
        return partOfDayUtil.getAbbrevation(e);
    }
}

/*
 * Wraps a part of the day together with a string property map that holds a duration and an
 * optional encoded visit frequency. Numbers are parsed from those strings on every call. Hash and
 * equality rest only on the part of the day, so two intervals with different properties count as
 * equal. Parse failures are logged and fall back to a zero duration or an Undefined frequency
 * rather than throwing.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.VisitFrequencyUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DayTimeInterval {

    protected final static Logger log = Logger.getLogger(DayTimeInterval.class.getName());

    /**
     * Key under which a service agreement stores all of its intervals together;
     * DayTimeIntervalUtil.getTimeSlots reads it and setTimeSlot writes it.
     */
    final public static String PROPERTY_ID = "durationTimeSlots"; // using durationTimeSlot for serialization

    final public static String PROPERTY_ID_NAME_KEY = "nameKey";

    final public static String PROPERTY_ID_WHEN = "when";

    /*
     * Total duration for service agreement
     */
    final public static String PROPERTY_ID_DURATION = "duration";

    /*
     * How often the service agreement is valid
     */
    final public static String PROPERTY_ID_FREQUENCY = "frequency";

    private final PartOfDay partOfDay;

    /**
     * Stored as passed in, so the constructor does not copy the caller's map.
     */
    private final Map<String, String> properties;

    public DayTimeInterval(PartOfDay partOfDay, Map<String, String> properties) {
        this.partOfDay = partOfDay;
        this.properties = properties;
    }

    public String getId() {
        return partOfDay.getId();
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public PartOfDay getPartOfDay() {
        return partOfDay;
    }

    /**
     * True when the frequency property is missing, fails to decode, or decodes to Undefined.
     */
    public boolean isDurationBased() {
        return getVisitFrequency().getKind() == VisitFrequency.Kind.Undefined;
    }

    public VisitFrequency getVisitFrequency() {
        String encoding = properties.get(PROPERTY_ID_FREQUENCY);
        if(encoding != null) {
            try {
                return VisitFrequencyUtil.decodeFrequency(encoding);
            } catch(NumberFormatException ex) {
                log.log(Level.SEVERE,"Unable to parse frequency",ex);
            }
        }
        return new VisitFrequencyImpl(VisitFrequency.Kind.Undefined,0,0,0);
    }

    public int getDurationPrWeek() {
        VisitFrequency freq = getVisitFrequency();
        // With no defined frequency the raw duration is returned without scaling.
        if(freq.getKind() == VisitFrequency.Kind.Undefined) return getDuration();
        // Scales the duration from the frequency's standard period to seven days and truncates.
        // For example, a duration of 60 with a standard period of 14 gives (int)(60*7/14) = 30.
        return (int)((double)getDuration()*7/freq.getStandardPeriod());
    }

    public int getDuration() {
        String durationText = properties.get(PROPERTY_ID_DURATION);
        if(durationText != null) {
            try {
                // A missing or unparsable value yields 0, which getTimeSlots(sa, false) treats as
                // "no slot".
                return Integer.parseInt(durationText);
            } catch(NumberFormatException ex) {
                log.log(Level.SEVERE,"Unable to parse duration",ex);
                return 0;
            }
        }

        return 0;
    }

    @Override
    public int hashCode() {
        return partOfDay.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Ignores properties, in line with hashCode, so set comparison in changedTimeSlots only
        // sees which slots exist.
        return obj instanceof DayTimeInterval ? partOfDay.equals(((DayTimeInterval)obj).partOfDay) : false;
    }
}

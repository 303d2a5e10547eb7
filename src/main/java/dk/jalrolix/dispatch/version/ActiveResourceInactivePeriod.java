/*
 * Holds one inactive span of a resource: optional start and end dates, optional times of day, a
 * reason, free-form properties and a version. A null date leaves that side open, and a time of day
 * of -1 lets the date alone set the bound. afterFrom and beforeTo apply these rules, and both
 * includes and onThisDay rest on them. onThisDay clips the span to a workday that begins at a
 * night-shift time and nudges the edges by an overlap allowance. Instances sort by end, then
 * start, then reason, then external source id, and equals follows that order.
 */
package dk.jalrolix.dispatch.version;

import dk.jalrolix.dispatch.resource.ResourceBySource;
import dk.jalrolix.dispatch.time.When;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class ActiveResourceInactivePeriod implements ResourceBySource, Comparable<ActiveResourceInactivePeriod> {

    /**
     * The property key under which a resource keeps its periods as a JSON array.
     * ActiveResourceUtil binds its shared DateAnnotatedResourceUtil to this key.
     */
    public static final String PROPERTY_ID = "inactivePeriods";

    /**
     * getSourceId reads this key for every type except ExternalResource.
     */
    public static final String PROPERTY_SOURCE_ID = "sourceId";

    // Translation of reasons
    public static final String TRANSLATION_PREFIX = "INACTIVE_";

    private LocalDate from;
    private int fromTimeOfDay;
    private LocalDate to;
    private int toTimeOfDay;
    private String reason;
    private Map<String, String> properties;
    private Version version;

    
    public ActiveResourceInactivePeriod(LocalDate from, int fromTimeOfDay, LocalDate to, int toTimeOfDay, String reason, Map<String, String> properties) {
        // Periods parsed from JSON come through this constructor, so they get the null version.
        this(from, fromTimeOfDay, to, toTimeOfDay, reason, properties, Version.getNullVersion());
    }
    
    public ActiveResourceInactivePeriod(LocalDate from, int fromTimeOfDay, LocalDate to, int toTimeOfDay, String reason, Map<String, String> properties, Version version) {
        this.from = from;
        this.fromTimeOfDay = fromTimeOfDay;
        this.to = to;
        this.toTimeOfDay = toTimeOfDay;
        this.reason = reason;
        // Keeps the given map itself, not a copy. getProperties and getPropertyKeys return that
        // same map and its live key set.
        this.properties = properties;
        this.version = version; 
    }

    @Override
    public String getId() {
        // Periods carry no id of their own.
        return null;
    }

    @Override
    public String getSourceId(Class<? extends AbstractResource> type) {
        // Only an exact ExternalResource class object reads the external id. Every other class,
        // subtypes included, falls through to sourceId.
        if (ExternalResource.class.equals(type)) {
            return getProperty(ExternalResource.EXTERNAL_RESOURCE_PROPERTY_ID);
        } else {
            return getProperty(PROPERTY_SOURCE_ID);
        }
    }

    @Override
    public Version getVersion() {
        return this.version;
    }

    public LocalDate getFrom() {
        return from;
    }

    public int getFromTimeOfDay() {
        return fromTimeOfDay;
    }

    public LocalDate getTo() {
        return to;
    }

    public int getToTimeOfDay() {
        return toTimeOfDay;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String getProperty(String id) {
        return properties.get(id);
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public boolean hasProperty(String key) {
        return properties.containsKey(key);
    }

    @Override
    public Collection<String> getPropertyKeys() {
        return properties.keySet();
    }

    /**
     * Returns the applicable range of the annotation within a workday
     * defined by the night shift end time. The workday begins at this time.
     *
     * @return start and end time or null if not part of workday.
     */
    public When onThisDay(LocalDate today, int nightShift, int nightShiftOverlapAllowance) {
      LocalDate tomorrow = today.plusDays(1);

      // Each threshold is nudged on its own date: the start threshold for today, the end threshold
      // for tomorrow.
      int fromNightShift = adjustFromNightShiftForOverlap(today, nightShift, nightShiftOverlapAllowance);
      int toNightShift = adjustToNightShiftForOverlap(tomorrow, nightShift, nightShiftOverlapAllowance);
      
      // To overlap, the span must have started by the start threshold on tomorrow's date and must
      // not have ended before the end threshold on today's date. Otherwise null is returned.
      if (afterFrom(tomorrow, fromNightShift) && beforeTo(today, toNightShift)) {
        int from;
        if (afterFrom(today, fromNightShift)) {
          // Annotation starts today.
          from = fromNightShift;
        } else if (afterFrom(today, When.MIDNIGHT)) {
          //  Annotation has been started before today.
          from = fromTimeOfDay;
        } else {
          // This branch runs when the span has not begun by today's When.MIDNIGHT boundary. Its
          // start time is then mapped with When.afterMidnight.
          from = When.afterMidnight(fromTimeOfDay);
        }
        int to;
        // The span still runs at tomorrow's adjusted night-shift time, so the window ends at that
        // time.
        if (beforeTo(tomorrow, toNightShift)) {
          to = When.afterMidnight(toNightShift);
        } else if (beforeTo(today, When.MIDNIGHT)) {
          // The span lasts at least to today's When.MIDNIGHT boundary but ends before tomorrow's
          // threshold, so its own end time is mapped past midnight.
          to = When.afterMidnight(toTimeOfDay);
        } else {
          // Annotation ends after the next night shift
          to = toTimeOfDay;
        }
        // When receives the start and the difference to - from.
        return new When(from, to - from);
      }
      return null;
    }
    
    /**
     *  Lowers nightShift if annotation starts on 'today' and fromTimeOfday is
     *  just a few minutes ahead of nightShift. The limit allows the annotation to begin at nightShift - nightShiftOverlap.
     * @return new night shift start time.
     */
    private int adjustFromNightShiftForOverlap(LocalDate today, int nightShift, int nightShiftOverlap) {
      // A span with no start date, or one that started before today, keeps the plain night-shift
      // time.
      if (from == null || from.isBefore(today)) {
        return nightShift;
      }
      int fromNightShiftDiff = nightShift - fromTimeOfDay;
      if (0 <= fromNightShiftDiff && fromNightShiftDiff <= nightShiftOverlap) {
        int toNightShiftDelta = toTimeOfDay - nightShift;
        // Example of a span that starts and ends on the same date: from 410, to 425, nightShift
        // 420. The difference is 10 and the delta is 5. Since 10 >= 5, no adjustment is made.
        if (Objects.equals(from, to) && fromNightShiftDiff >= toNightShiftDelta) {
          // Do not adjust annotations that's valid for no more than 1 day.
          return nightShift;
        }
        // Example: nightShift 420, allowance 15, a span starting at 410 today and ending on a
        // later date. The difference of 10 lies in 0..15, so 404 is returned. afterFrom(today,
        // 404) is then false, because 410 > 404.
        return nightShift - nightShiftOverlap - 1;
      } else {
        return nightShift;
      }
    }

    
    /**
     * Raises nightShift if the annotation ends no later than 'tomorrow' and
     * toTimeOfDay is just a few minutes after nightShift.
     * @return New night shift start time.
     */
    private int adjustToNightShiftForOverlap(LocalDate tomorrow, int nightShift, int nightShiftOverlap) {
      // A span that ends after tomorrow, or never ends, keeps the plain night-shift time.
      if (to == null || to.isAfter(tomorrow)) {
        return nightShift;
      }
      int toNightShiftDelta = toTimeOfDay - nightShift;
      // Here the upper limit is exclusive, unlike on the start side. A toTimeOfDay of -1 gives a
      // negative delta, so no adjustment is made.
      if (toNightShiftDelta < 0 || toNightShiftDelta >= nightShiftOverlap) {
        return nightShift;
      }
      int fromNightShiftDiff = nightShift - fromTimeOfDay;
      if (Objects.equals(from, to) && toNightShiftDelta >= fromNightShiftDiff) {
        // Do not adjust annotations which are valid for no more than 1 day
        return nightShift;
      }
      // Example: nightShift 420, allowance 15, a span ending at 430 tomorrow. The result is 435,
      // and beforeTo(tomorrow, 435) fails because 435 > 430.
      return nightShift + nightShiftOverlap;
    }

    private boolean beforeTo(LocalDate date, int timeOfDay) {
        boolean goodDate = (to == null || !date.isAfter(to));
        if (!goodDate) {
            return false;
        }
        // The time is compared only on the end date itself, and only when an end time is set. The
        // bound is inclusive.
        boolean ignoreTo = (toTimeOfDay == -1 || !Objects.equals(date, to));
        return ignoreTo || timeOfDay <= toTimeOfDay;
    }

    private boolean afterFrom(LocalDate date, int timeOfDay) {
        boolean goodDate = (from == null || !date.isBefore(from));
        if (!goodDate) {
            return false;
        }
        // The time is compared only on the start date itself, and only when a start time is set.
        // The bound is inclusive.
        boolean ignoreFrom = (fromTimeOfDay == -1 || !Objects.equals(date, from));
        return ignoreFrom || fromTimeOfDay <= timeOfDay;
    }

    public boolean includes(LocalDate date, int timeOfDay) {
        LocalDate adjustedDate = date;
        int adjustedTimeOfDay = timeOfDay;
        // A time that When.isAfterMidnight accepts is moved to the next date and reduced with
        // When.minutesWithin24H before both bounds are checked.
        if (When.isAfterMidnight(timeOfDay)) {
            adjustedDate = date.plusDays(1);
            adjustedTimeOfDay = When.minutesWithin24H(timeOfDay);
        }
        return (beforeTo(adjustedDate, adjustedTimeOfDay) && afterFrom(adjustedDate, adjustedTimeOfDay));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((from == null) ? 0 : from.hashCode());
        result = prime * result + fromTimeOfDay;
        result = prime * result + ((reason == null) ? 0 : reason.hashCode());
        result = prime * result + ((to == null) ? 0 : to.hashCode());
        result = prime * result + toTimeOfDay;
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Equality follows compareTo, so it agrees with membership in a TreeSet.
        return other instanceof ActiveResourceInactivePeriod && 0 == compareTo((ActiveResourceInactivePeriod)other);
    }

    public int compareTo(ActiveResourceInactivePeriod other) {
        int c;
        // Compare by end date for efficiency of selecting by end period
        c = Objects.compare(to, other.to, this::compare);
        if (c != 0) {
            return c;
        }
        // The times of day are compared by subtraction. A missing time (-1) sorts before any set
        // time on the same date.
        c = toTimeOfDay - other.toTimeOfDay;
        if (c != 0) {
            return c;
        }
        // Objects.compare returns 0 for two null dates before the helper is called, so two open
        // ends tie.
        c = Objects.compare(from, other.from, this::compare);
        if (c != 0) {
            return c;
        }
        c = fromTimeOfDay - other.fromTimeOfDay;
        if (c != 0) {
            return c;
        }
        c = reason.compareTo(other.reason);
        if (c != 0) {
            return c;
        }
        // The last tiebreak is the external id property, with a missing id treated as the empty
        // string.
        return compareSourceId(other);
    }

    private int compareSourceId(ActiveResourceInactivePeriod other) {
        return Optional.ofNullable(getSourceId(ExternalResource.class)).orElse("")
                .compareTo(Optional.ofNullable(other.getSourceId(ExternalResource.class)).orElse(""));
    }

    /**
     * A null date sorts after every real date, which places open-ended periods last.
     */
    private int compare(LocalDate a, LocalDate b) {
        if (a == null) {
            return 1;
        }
        if (b == null) {
            return -1;
        }
        return a.compareTo(b);
    }

}

package dk.jalrolix.dispatch.time;

import java.util.Collections;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Hours models a weekly schedule for work hours, e.g. the visit hours of a citizen,
 * or working hours of an employee.
 *
 */
public class Hours {

    /**
     * An EnumMap iterates in enum declaration order, and getDays and getDefaultHours return days
     * in that order. A day mapped to an empty list is listed by getDays but is not accepted by
     * acceptsDay.
     */
    protected Map<DayOfWeek, List<When>> hoursByDay = new EnumMap<>(DayOfWeek.class);


    /**
     * Each day list is copied, but the When objects inside are shared. Days with empty lists are
     * dropped.
     */
    public Hours(Hours hours) {
        this(hours.hoursByDay);
    }

    public Hours(Map<DayOfWeek, List<When>> visitdays) {
        for (Map.Entry<DayOfWeek, List<When>> e : visitdays.entrySet()) {
            // Days with no intervals are left out entirely, not stored as empty lists.
            if (!e.getValue().isEmpty()) {
                hoursByDay.put(e.getKey(), new LinkedList<>(e.getValue()));
            }
        }
    }

    public Hours(List<DayOfWeek> visitdays) {
        for (DayOfWeek day : visitdays) {
            // Each listed day gets an empty list, so it appears in getDays while acceptsDay stays
            // false.
            hoursByDay.put(day, new LinkedList<>());
        }
    }

    public Hours() {
        this(new LinkedList<DayOfWeek>()); // An empty list indicates no weekdays
    }

    public List<DayOfWeek> getDays() {
        return new LinkedList<>(hoursByDay.keySet());
    }

    public List<When> getHours(DayOfWeek day) {
        // Returns the live internal list, or null for a day without an entry.
        return hoursByDay.get(day);
    }
    
    /** Avoid that any when exceeds a day.
     */
    public List<When> getHoursWithinDayLimits(DayOfWeek day) {
        List<When> all = hoursByDay.get(day);
        if (all != null) {
            List<When> whens = new LinkedList<>();
            for (When w : all) {
                int f = w.getFrom();
                int t = w.getTo();

                // Times are in minutes, and a value above 1440 belongs to the next day. With
                // 23:00-02:00 (from 1380, to 1560) this yields When(0,120) followed by
                // When(1380,60). With 25:00-26:00 it yields When(60,60). The output is not
                // re-sorted, and a to of exactly 1440 is kept as it is.
                if (f > When.MIDNIGHT && t > When.MIDNIGHT) {
                    whens.add(new When(f-When.MIDNIGHT, t-f));
                } else if (t > When.MIDNIGHT) {
                    whens.add(new When(0, t-When.MIDNIGHT));
                    whens.add(new When(f, When.MIDNIGHT-f));
                } else {
                    whens.add(new When(f, t-f));
                }

            }
            return whens;
        } else {
            return all;
        }
    }
    
    /** Fetch the first hour interval of the first day with registered hours. If there are none
     * to choose from, an invalid when (-1,-1) will be returned instead.
     * @return The first when in the work schedule, or (-1,-1).
     */
    public When getDefaultHours() {
        // Only the first day that has an entry is inspected. If that day's list is empty, the
        // result is (-1,-1) even when a later day has hours.
        List<When> l = hoursByDay.values().stream().findFirst().orElse(Collections.emptyList());
        return l.stream().findFirst().orElse(new When(-1,-1));
    }

    /** Sum duration across all hour intervals for a day. */
    public int sumDuration(DayOfWeek day) {
        List<When> whens = hoursByDay.get(day);
        
        if (whens == null) {
            return 0;
        }
        
        int d = 0;
        
        for (When w : whens) {
            d += w.getDuration();
        }
        
        return d;
        
    }
    
    /** Sum duration across all hour intervals for all days. */
    public int sumDuration() {
        
        int d = 0;
        
        for (List<When> whens : hoursByDay.values()) {
            for (When w : whens) {
                d += w.getDuration();
            }
        }
        
        return d;
    }

    public void setHours(DayOfWeek day, List<When> hours) {
        LinkedList<When> sorted = new LinkedList<>(hours);
        // Sorts a copy by When's natural order, so the caller's list is neither aliased nor
        // reordered.
        Collections.sort(sorted);
        
        hoursByDay.put(day, sorted);

    }
    
    /** Set one hour interval (no other intervals will be present) */
    public void setHour(DayOfWeek day, When hour) {
        List<When> hours = new LinkedList<>();
        hours.add(hour);
        setHours(day, hours);
    }

    public void addHour(DayOfWeek day, When when) {
        List<When> hours = hoursByDay.get(day);
        if (hours != null) {
            // The existing list is changed and re-sorted in place. Any list obtained earlier from
            // getHours sees the change.
            hours.add(when);
        } else {
            hours = new LinkedList<>();
            hours.add(when);
            hoursByDay.put(day, hours);
        }
        Collections.sort(hours);
    }

    public boolean acceptsDay(GregorianCalendar date) {
        DayOfWeek d = DayOfWeek.getDayOfWeek(date);
        List<When> hours = hoursByDay.get(d);
        return hours != null && !hours.isEmpty();
    }

    public boolean acceptsDay(DayOfWeek d) {
        List<When> hours = hoursByDay.get(d);
        return hours != null && !hours.isEmpty();
    }

    @Override
    public int hashCode() {
        return hoursByDay == null ? 0 : hoursByDay.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        Hours that = (Hours)other;
        // Two schedules differ when one maps a day to an empty list and the other has no entry for
        // that day.
        return this.hoursByDay.equals(that.hoursByDay);
    }
    
    /** Compact string with the first letter of each day that has hours, and "-" for other days. */
    public String getCompactDayString() {
        List<DayOfWeek> days = getDays();
        
        String s = "";
        for (DayOfWeek day : DayOfWeek.values()) {
            // A day with an empty list prints "-", the same as a day with no entry.
            if (days.contains(day) && !getHours(day).isEmpty()) {
                s += LocaleTerms.getDayName(day, true).toString().substring(0, 1);
            } else {
                s += "-";
            }
        }
        return s;
    }

}

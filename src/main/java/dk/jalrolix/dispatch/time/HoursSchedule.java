/*
 * Models a work schedule of several weekly Hours that repeat in a cycle counted from an anchor
 * date. A date is mapped to a week by the number of days since the anchor, taken modulo seven
 * times the number of weeks. Static factories build one-week uniform or empty schedules. Static
 * helpers compare the schedules and inactive states of two Employee objects.
 */
package dk.jalrolix.dispatch.time;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * HoursSchedule models a schedule of weekly hours that repeats every few weeks,
 * counted from an anchor date.
 *
 */
public class HoursSchedule {
    
    public static final LocalDate getDateOfDayOne() {
        // A fixed Monday used as the default anchor, so week cycles counted from it start on
        // Mondays.
        return LocalDate.of(1970, 1, 26); // Monday
    }

    public static HoursSchedule getDefaultWorkSchedule() {
        
        // One interval from minute 420 lasting 480 minutes, that is 07:00 to 15:00, on every day
        // of a one-week cycle.
        return getUniformWorkSchedule(new When(420, 480));
    }

    public static final String PROPERTY_DATE_ANCHOR = "HourScheduleAnchor";
    
    public static HoursSchedule getUniformWorkSchedule(When when) {
        // Every DayOfWeek constant gets the same single interval, weekend days included.
        DayOfWeek[] workingDaysList = DayOfWeek.values();

        Hours hours = new Hours();
        for (DayOfWeek workingDay : workingDaysList) {
            List<When> whens = new ArrayList<>();
            whens.add(when);

            hours.setHours(workingDay, whens);
        }

        List<Hours> weeks = new LinkedList<>();
        weeks.add(hours);

        return new HoursSchedule(weeks);
    }
    
    public static HoursSchedule getEmptyWorkSchedule() {
        DayOfWeek[] workingDaysList = DayOfWeek.values();

        Hours hours = new Hours();
        for (DayOfWeek workingDay : workingDaysList) {
            List<When> whens = new ArrayList<>();

            // Each day gets a key with an empty list, so the days are present but acceptsDay is
            // false for all of them.
            hours.setHours(workingDay, whens);
        }

        return new HoursSchedule(Arrays.asList(hours));
    }
    
    public static boolean hasWorkHoursChanged(Employee prev, Employee e) {
        // Counts as changed when there is no previous employee or the schedules differ by equals,
        // which compares both the weeks and the anchor.
        return prev == null || !Objects.equals(prev.getWorkSchedule(), e.getWorkSchedule());
    }

    /** Compare working hours (and states) on specific date. */
    public static boolean hasWorkHoursChanged(Employee prev, Employee e, LocalDate d) {
        // A missing employee or schedule on either side is always treated as a change.
        if (prev == null || prev.getWorkSchedule() == null || e.getWorkSchedule() == null) {
            return true;
        }
        
        List<When> pl = prev.getWorkSchedule().getWorkingHours(d);
        List<When> cl = e.getWorkSchedule().getWorkingHours(d);
        
        String ps = ActiveResourceUtil.getInactiveState(prev, d);
        String cs = ActiveResourceUtil.getInactiveState(e, d);
        
        // The second part is a null-safe inequality of the inactive states. Both null gives false,
        // exactly one null gives true, and two non-null states give true only if they differ.
        return (!pl.equals(cl)) || (
                (ps != null || cs != null) && 
                (ps == null || !ps.equals(cs))
            );
    }

    private final LocalDate anchorDate;
    /**
     * The constructor stores the caller's list as given, so later changes to that list change this
     * schedule.
     */
    private List<Hours> weeks = new LinkedList<>();
    
    public HoursSchedule(List<Hours> weeks) {
        this(HoursSchedule.getDateOfDayOne(), weeks);
    }

    public HoursSchedule(LocalDate anchorDate, List<Hours> weeks) {
        this.weeks = weeks;
        this.anchorDate = anchorDate;
    }

    public List<Hours> getWeeks() {
        return weeks;
    }
    
    public LocalDate getAnchorDate() {
        return anchorDate;
    }
    
    public List<When> getWorkingHours(DayOfWeek day) {
        // Reads only the first week of the cycle, whatever the date.
        return weeks.get(0).getHours(day);
    }
    
    public List<When> getWorkingHours(LocalDate date) {
        if (weeks.isEmpty()) {
            return Collections.emptyList();
        } 
        
        // Example with two weeks: a date 10 days after the anchor gives 10 % 14 = 10, which is
        // week 1.
        long d = ChronoUnit.DAYS.between(anchorDate, date);
        
        d = d % (7*weeks.size());
        
        // Dates before the anchor give a negative remainder; shift into range
        if (d < 0) {
            // Example: 3 days before the anchor gives -3 % 14 = -3, shifted to 11, which is week
            // 1.
            d += 7*weeks.size();
        }
        
        int week = (int) d/7;

        Hours hours = weeks.get(week);
        
        // Returns null when that week has no entry for the date's weekday.
        return hours.getHours(DayOfWeek.getDayOfWeek(date));
    }
    
    /** Fetch monday of a week in the current schedule cycle. Cycles are counted from the anchor date,
     * and week=0 is the first week of the cycle containing today.
     * @param week 0 indexed
     */
    public LocalDate getMondayOfWeek(int week) {
        LocalDate now = LocalDate.now();
        long d = ChronoUnit.DAYS.between(anchorDate, now);
        // Example with two weeks: 20 days since the anchor gives 20 - 6 = 14, so the cycle starts
        // 14 days after the anchor, and week 1 returns the anchor plus 21 days.
        d = d - d % (7*weeks.size()); // start of current cycle
        
        // The result falls on the anchor's weekday, so it is a Monday for the default anchor.
        return anchorDate.plusDays(d + 7*week);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((anchorDate == null) ? 0 : anchorDate.hashCode());
        result = prime * result + ((weeks == null) ? 0 : weeks.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        
        
        HoursSchedule that = (HoursSchedule)other;

        // Compares the same two fields that hashCode combines, so equal schedules have equal hash
        // codes.
        return that.weeks.equals(this.weeks) && that.anchorDate.equals(this.anchorDate);
    }
    
    /**
     * Compact day strings of all weeks, separated by commas.
     */
    public String getCompactWeekDayString() {
        // For example, a two-week schedule gives two seven-character day strings joined by a
        // single comma.
        return getWeeks().stream()
                .map(h -> h.getCompactDayString())
                .collect(Collectors.joining(","));
    }

}

package dk.jalrolix.dispatch.time;

import dk.jalrolix.dispatch.encoding.EncoderFactory;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Expresses when something occurs on a specific date.
 * <p>
 * The date-when string representation is the date in format "yyyy-MM-dd" followed by a single space and a When string,
 * e.g. "2021-10-31 120:240" (Note the possibility that times are larger than 24 hours, for shifts that span days).
 */
public class WhenDate extends When {
    /**
     * Only the date part of the encoding; the time part is minutes, not HH:mm, so WHENDATEFORMAT
     * does not describe the encoded string.
     */
    public static final String DATEFORMAT = "yyyy-MM-dd";
    public static final String WHENDATEFORMAT = DATEFORMAT + " HH:mm";

    private LocalDate date;

    static {
        // Registration runs when this class is first loaded, so EncoderFactory can handle WhenDate
        // only after that.
        EncoderFactory.registerEncoder(new WhenDateEncoder());
    }

    /**
     * Constructs a date with time interval from another When.
     *
     * @param date for this date-when
     * @param when for this time of (that) date
     */
    public WhenDate(LocalDate date, When when) {
        // Only the start and duration are copied from the given When; the When itself is not kept.
        this(date, when.getFrom(), when.getDuration());
    }

    /**
     * Constructs a date with when.
     *
     * @param date     for this date-when
     * @param from     the beginning time for times of (that) date,
     *                 may be higher than 24*60 if the when spills over into next date
     * @param duration in minutes
     */
    public WhenDate(LocalDate date, int from, int duration) {
        super(from, Integer.valueOf(duration));
        this.date = date;
    }

    /**
     * Not to be confused with getStartTime and getEndTime:
     * returns a time of this Date of the form: HH:MM
     *
     * @param minutes number of minutes from the beginning of the DATE, not this When, from which it is set
     * @return a date on this date in terms of hours:minutes
     */
    public Date onThisDay(int minutes) {
        // Negative minutes are clamped to 0, so a start before midnight lands on midnight of this
        // date. The static onThisDay does not clamp.
        return setMinutes(date, Math.max(minutes, 0));
    }

    /**
     * Returns a consistently formatted date and time interval.
     */
    @Override
    public String toString() {
        // LocalDate prints as yyyy-MM-dd for four-digit years, which matches DATEFORMAT.
        return date + " " + toHourInterval();
    }

    /**
     * Returns the start time of the date with hours and minutes set.
     *
     * @return the start date with hours:minutes maybe time (if hours are high enough)
     * @see #getStartZonedTimePreserveDurationOnDayLightSavingTranistion()
     */
    public Date getStartTime() {
        return onThisDay(getFrom());
    }

    /**
     * Returns the end date for when possibly with time (if the end is larger than 24*60).
     *
     * @see #getEndTimePreserveDurationOnDayLightSavingTranistion()
     */
    public Date getEndTime() {
        // The end counts from the start of the date, so it may fall on a later day: 1500 gives
        // 01:00 on the next date.
        return onThisDay(getTo());
    }

    /**
     * Returns the start time of this date in terms of a HH:MM time on
     * what is the "last" day of the interval, in the system default time zone.
     * If the start time falls into a daylight saving time gap, the start is moved to the full hour.
     *
     * @return the from-time on the day of the from-time
     */

    public ZonedDateTime getStartZonedTimePreserveDurationOnDayLightSavingTranistion() {
        // Negative starts clamp to 0. Minutes beyond one day move the date forward: 1500 gives
        // days 1 and 60 minutes, which is 01:00 on the next date.
        int minutes = Math.max(getFrom(), 0);
        int days = minutes / MIDNIGHT;
        int minutesOnLastDay = minutes % MIDNIGHT;
        LocalTime time = LocalTime.of(minutesOnLastDay / 60, minutesOnLastDay % 60);
        // ZonedDateTime.of moves a local time that falls in a gap forward by the length of the
        // gap.
        ZonedDateTime d = ZonedDateTime.of(date.plusDays(days), time, ZoneId.systemDefault());
        // The hour comparison detects that shift. In a one-hour gap, 02:30 becomes 03:30 and is
        // then set to 03:00.
        if (time.getHour() + 1 == d.getHour())
            // The local time did not exist and was shifted an hour forward; start at the full hour instead
            d = d.withMinute(0);

        return d;
    }

    /**
     * @see #getStartZonedTimePreserveDurationOnDayLightSavingTranistion()
     */
    public Date getStartTimePreserveDurationOnDayLightSavingTranistion() {
        return Date.from(getStartZonedTimePreserveDurationOnDayLightSavingTranistion().toInstant());
    }

    /**
     * @see #getStartZonedTimePreserveDurationOnDayLightSavingTranistion()
     */
    public Date getEndTimePreserveDurationOnDayLightSavingTranistion() {
        ZonedDateTime start = getStartZonedTimePreserveDurationOnDayLightSavingTranistion();
        // plusMinutes works on the instant timeline, so the elapsed duration is kept across a
        // transition. The wall-clock end can then differ from getEndTime.
        return Date.from(start.plusMinutes(getDuration()).toInstant());
    }


    /**
     * @param days number of days ahead, possibly negative
     * @return a new gregorian calendar set to N days after the day of the given date
     */
    public GregorianCalendar daysAhead(int days) {
        return TimeUtility.asGregorian(date.plusDays(days));
    }

    /**
     * @return the day of the week matching the date, which is set upon construction
     */
    public DayOfWeek getDayOfWeek() {
        return DayOfWeek.getDayOfWeek(date.getDayOfWeek());
    }

    /**
     * @param other another date-when
     * @return true iff the two objects are for the same date, but possibly different times
     */
    public boolean sameDayAs(WhenDate other) {
        // Only the dates are compared; the time intervals may differ.
        return date.equals(other.date);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The date is folded into the interval hash, so objects with the same date and interval
        // get the same hash.
        result = prime * result + ((date == null) ? 0 : date.hashCode());
        return result;
    }


    /**
     * Equality defined as equality of date and time.
     *
     * @param other another When for a potentially different Date
     * @return true iff the two When are for identical Dates and intervals
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof WhenDate))
            return false;
        WhenDate that = (WhenDate) other;
        // Both the date and the interval must match.
        return that != null && this.date.equals(that.date) && super.equals(that);
    }

    /**
     * See superclass.
     */
    public String hoursToString() {
        return super.toString();
    }

    /**
     * Inverse of {@link WhenDate#onThisDay(int)}.
     *
     * @return the hours and minutes set on the given calendar converted to minutes from midnight
     */
    public static int minutesOnThisDay(Date date) {
        // The calendar uses the system default time zone. Seconds and milliseconds are dropped.
        GregorianCalendar d = new GregorianCalendar();
        d.setTime(date);
        return When.inMinutes(d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.MINUTE));
    }

    /**
     * Static equivalent to instance method {@link WhenDate#onThisDay(int)}.
     */
    public static Date onThisDay(LocalDate date, int minutes) {
        // Unlike the instance method, the minutes are not clamped to 0.
        return setMinutes(date, minutes);
    }

    private static Date setMinutes(LocalDate date, int minutes) {
        return getGregorianCalendar(date, minutes).getTime();
    }

    private static GregorianCalendar getGregorianCalendar(LocalDate date, int minutes) {
        GregorianCalendar d = TimeUtility.asGregorian(date);
        // For example, 1500 minutes gives 1 day and 60 minutes, which is 01:00 on the next date.
        int days = minutes / MIDNIGHT;
        int minutesOnLastDay = minutes % MIDNIGHT;
        // The whole days are added first, so the remainder set as the hour and minute stays below
        // 24 hours.
        d.add(Calendar.DAY_OF_YEAR, days);
        d.set(Calendar.HOUR_OF_DAY, minutesOnLastDay / 60);
        d.set(Calendar.MINUTE, minutesOnLastDay % 60);
        return d;
    }


    /**
     * Calculates the end time of night shifts (for overlap detection etc.).
     *
     * @return 07:00 on the day after to
     */
    public static Date getNightShiftEnds(Date to) {
        // NIGHT_SHIFT_END is 07:00. Only the date of to counts; its time of day is ignored.
        return onThisDay(TimeUtility.asLocalDate(to).plusDays(1), NIGHT_SHIFT_END);
    }

    public LocalDate getLocalDate() {
        return date;
    }
}

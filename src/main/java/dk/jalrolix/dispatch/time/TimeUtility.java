package dk.jalrolix.dispatch.time;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Conversions between the java.time and the legacy date types, in the JVM default time zone.
 */
public class TimeUtility {

    /**
     * Locale whose week rules (first day of week, minimal days in first week) give the week numbers.
     */
    public static final Locale locale = LocaleTerms.getDanishLocaleIfAvailable();

    private static final LocalDate FIRST_DATE = LocalDate.of(1970, 1, 1);

    /**
     * The fixed date used for resources that are not bound to a particular day, and as the lowest
     * date.
     */
    public static LocalDate firstDate() {
        return FIRST_DATE;
    }

    /**
     * @return the start of the day, or null for null
     */
    public static Date asDate(LocalDate date) {
        if (date == null) {
            return null;
        }
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Also accepts java.sql.Date, whose toInstant is unsupported.
     *
     * @return the day of the date, or null for null
     */
    public static LocalDate asLocalDate(Date date) {
        if (date == null) {
            return null;
        }
        return asLocalDate(date.getTime());
    }

    /**
     * @param millis milliseconds since the epoch
     */
    public static LocalDate asLocalDate(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * @return a calendar at the start of the day, using the week rules of {@link #locale}
     */
    public static GregorianCalendar asGregorian(LocalDate date) {
        GregorianCalendar calendar = new GregorianCalendar(locale);
        calendar.setTime(asDate(date));
        return calendar;
    }

    /**
     * Both ends are inclusive; a null end is open.
     */
    public static boolean isDateInInterval(LocalDate date, LocalDate from, LocalDate to) {
        return (from == null || !date.isBefore(from)) && (to == null || !date.isAfter(to));
    }
}

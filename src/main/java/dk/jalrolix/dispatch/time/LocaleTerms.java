/*
 * Produces localized text for days, visit frequencies and dates, and finds a Danish locale. Day
 * and frequency names come from TimeMessages, and month names are fixed Danish words.
 */
package dk.jalrolix.dispatch.time;

import java.time.LocalDate;
import java.util.Locale;

public class LocaleTerms {

    public static Locale getDanishLocaleIfAvailable() {

        // Returns the first installed locale whose country is DK and language is da, ignoring
        // case. If none is installed it falls back to the JVM default locale.
        for (Locale availableLocale : Locale.getAvailableLocales()) {
            if (availableLocale.getCountry().equalsIgnoreCase("DK") && availableLocale.getLanguage().equalsIgnoreCase("da")) {
                return availableLocale;
            }
        }
        
        return Locale.getDefault();
    }

    public static String getDayName(DayOfWeek dayOfWeek, boolean capitals) {
        String name = "";
        
        switch (dayOfWeek) {
        case Monday:
            name = TimeMessages.monday();
            break;
        case Tuesday:
            name = TimeMessages.tuesday();
            break;
        case Wednesday:
            name = TimeMessages.wednesday();
            break;
        case Thursday:
            name = TimeMessages.thursday();
            break;
        case Friday:
            name = TimeMessages.friday();
            break;
        case Saturday:
            name = TimeMessages.saturday();
            break;
        // The default branch covers Sunday and any other constant not listed above.
        default:
            name = TimeMessages.sunday(); 
            break;
        }

        if (capitals) {
            // toUpperCase() without an argument uses the default locale's rules.
            // Hours.getCompactDayString keeps only the first character of this result.
            return name.toUpperCase();
        }

        return name;
    }

    public static String getDayName(java.time.DayOfWeek dayOfWeek, boolean capitals) {
        // Maps the java.time enum to the project's DayOfWeek, so both overloads return the same
        // text.
        return getDayName(DayOfWeek.getDayOfWeek(dayOfWeek), capitals);
    }

    public static String getAbbreviatedDayName(DayOfWeek dayOfWeek) {
        switch (dayOfWeek) {
        case Monday:
            return TimeMessages.mon();
        case Tuesday:
            return TimeMessages.tues();
        case Wednesday:
            return TimeMessages.wednes();
        case Thursday:
            return TimeMessages.thurs();
        case Friday:
            return TimeMessages.fri();
        case Saturday:
            return TimeMessages.satur();
        default:
            return TimeMessages.sun(); 
        }
    }

    public static String getVisitFrequencyName(VisitFrequency visitFrequency) {

        switch (visitFrequency.getKind()) {
        case Daily:
            return TimeMessages.daily();
        case EveryNthDay:
            // For the "every N" kinds, the count from every() is passed into the message, so an
            // interval of 3 yields the message's text for 3.
            return TimeMessages.everyXDay(visitFrequency.every());
        case EveryNthWeek:
            return TimeMessages.everyXWeek(visitFrequency.every());
        case EveryNthMonth:
            return TimeMessages.everyXMonth(visitFrequency.every());
        default:
            break;

        }

        // Any kind without a case above gets the undefined text.
        return TimeMessages.undefined();
    }

    public static String dateToString(LocalDate d) {
        String m = "[ukendt måned]";
        
        switch (d.getMonth()) {
        case JANUARY:
            m = "januar";
            break;
        case FEBRUARY:
            m = "februar";
            break;
        case MARCH:
            m = "marts";
            break;
        case APRIL:
            m = "april";
            break;
        case MAY:
            m = "maj";
            break;
        case JUNE:
            m = "juni";
            break;
        case JULY:
            m = "juli";
            break;
        case AUGUST:
            m = "august";
            break;
        case SEPTEMBER:
            m = "september";
            break;
        case OCTOBER:
            m = "oktober";
            break;
        case NOVEMBER:
            m = "november";
            break;
        case DECEMBER:
            m = "december";
            break;
        default:
            break;
        }
        
        // Gives the day of the month, a dot and the lower-case Danish month name, with no year.
        // For example, day 5 of March gives "5. marts".
        return d.getDayOfMonth() + ". " + m;
    }
}

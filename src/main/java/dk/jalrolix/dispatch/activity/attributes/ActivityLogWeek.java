/*
 * Shows the week number of an activity log's date, inserted into the translated "WEEK" text.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.TimeUtility;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ActivityLogWeek extends AbstractResourceAttribute<ActivityLog> {
    public static final String DEFAULT_ID = "week";
    @MultiTenantSafe
    private static final Locale locale = LocaleTerms.getDanishLocaleIfAvailable();

    public ActivityLogWeek() {
        super(DEFAULT_ID);
    }

    public ActivityLogWeek(String id) {
        super(id);
    }

    @Override
    public Object getAttribute(ActivityLog dar) {
        GregorianCalendar gc = TimeUtility.asGregorian(dar.getDate());
        // The week comes from Calendar.WEEK_OF_YEAR on the calendar TimeUtility returns, so it
        // follows that calendar's week settings. For week 7, "{0}" is replaced with "7".
        return translate("WEEK").replace("{0}", Integer.toString(gc.get(Calendar.WEEK_OF_YEAR)));
    }
}

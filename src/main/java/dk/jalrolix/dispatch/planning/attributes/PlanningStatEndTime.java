/*
 * Formats a row's endTime property as year-month-day hour:minute.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class PlanningStatEndTime extends AbstractResourceAttribute<ActivityLog> {
    public static final String DEFAULT_ID = "planStatEndTime";
    private static final DateTimeFormatter FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");


    public PlanningStatEndTime() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(ActivityLog row) {
        String value = row.getProperty("endTime");
        if (value != null) {
            try {
                // The value must be an ISO zoned date-time. It is formatted in its own zone,
                // dropping seconds and the offset, and a value that fails to parse is shown
                // unchanged rather than hidden.
                ZonedDateTime dateTime = ZonedDateTime.parse(value);
                return FORMATTER.format(dateTime);
            } catch (Exception e) {
                return value;
            }
        }
        return "";
    }
}

/*
 * Shows the time between a row's start and end timestamps as h:mm:ss, or as mm:ss when it is under
 * an hour.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.time.Duration;
import java.time.ZonedDateTime;

public class PlanningStatDuration extends AbstractResourceAttribute<ActivityLog> {
    public static final String DEFAULT_ID = "planStatDuration";


    public PlanningStatDuration() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(ActivityLog row) {
        String startValue = row.getProperty("startTime");
        String endValue = row.getProperty("endTime");

        if (startValue != null && endValue != null) {
            try {
                ZonedDateTime start = ZonedDateTime.parse(startValue);
                ZonedDateTime end = ZonedDateTime.parse(endValue);
                Duration duration = Duration.between(start, end);

                // Worked example: 3909 seconds gives hours 1, minutes 309 / 60 = 5 and seconds 9,
                // so "1:05:09"; 125 seconds gives hours 0 and so "02:05".
                long seconds = duration.toSeconds();
                long minutes = (duration.toSeconds() % 3600) / 60;
                long hours = duration.toSeconds() / 3600;

                if (hours > 0) {
                    return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
                } else {
                    return String.format("%02d:%02d", minutes, seconds % 60);
                }
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }
}

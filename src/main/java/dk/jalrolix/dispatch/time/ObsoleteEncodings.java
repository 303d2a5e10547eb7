/*
 * Parses two older text encodings of a time slot into When objects holding a start minute and a
 * duration. Input that does not match the expected pattern gives null instead of an exception.
 */
package dk.jalrolix.dispatch.time;

import java.text.ParseException;
import java.util.Date;

public class ObsoleteEncodings {
    
    /** These encodings are no longer in use. We keep them for reference and conversion. */
    public static When getWhenFromTimeSpan(String actualTime) {
        if (actualTime == null) {
            return null;
        }
        // Accepts hours:minutes-hours:minutes, where the end may carry a "+" to mark the next day.
        // For example, "08:00-16:30" starts at minute 480 and lasts 510 minutes.
        if (actualTime.matches("\\d+:\\d\\d-\\+?\\d+:\\d\\d")) {
            int duration = getDurationFromTimeSpan(actualTime);
            String[] fields = actualTime.split("-")[0].split(":");

            int minutes = When.inMinutes(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));

            return new When(minutes, duration);
        } else {
            return null;
        }
    }

    private static int getDurationFromTimeSpan(String s) {
        if (s.matches("\\d+:\\d\\d-\\+?\\d+:\\d\\d")) {
            int[] minutes = new int[2];
            String[] timestamps = s.split("-");

            for (int i = 0; i < 2; i++) {
                String[] fields = timestamps[i].split(":");
                minutes[i] = When.inMinutes(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));

                // Integer.parseInt accepts a leading "+", so the marker is read here to add a full
                // day to that time.
                if (fields[0].startsWith("+")) {
                    minutes[i] += When.MIDNIGHT;
                }
            }
            // An end earlier than the start is taken to fall after midnight, so "22:00-06:00" also
            // crosses into the next day.
            if (minutes[1] < minutes[0]) {
                minutes[1] += When.MIDNIGHT;
            }

            return minutes[1] - minutes[0];
        } else {
            return 0;
        }
    }

    public static When getWhenFromWhenDate(String encoding) {
        // Expects a year-month-day date, a space, hours:minutes, then "+" and a duration in
        // minutes.
        if (encoding.matches("\\d\\d\\d\\d-\\d\\d-\\d\\d \\d+:\\d\\d\\+\\d+")) {
            try {
                String[] tokens = encoding.split("[\\+]");
                Date d = DateFormatter.parseDateHour(tokens[0]);
                int duration = Integer.parseInt(tokens[1]);
                
                // Only the minutes into the day are kept, and the calendar date itself is dropped.
                return new When(WhenDate.minutesOnThisDay(d), duration);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }
    
}

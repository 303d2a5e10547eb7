package dk.jalrolix.dispatch.calendar;

/**
 * This calendar is specialized to contain rota data.
 */
public interface RotaCalendar extends RouteCalendar {
    String POSTFIX = "_rota";

    static String getRotaCalendarId() {
        return RouteCalendar.getDefaultCalendarId() + POSTFIX; 
    }

    /**
     * This is a suffix check only, so any id ending in "_rota" counts.
     */
    static boolean isRotaCalendarId(String calendarId) {
        return calendarId.endsWith(POSTFIX);
    }
}

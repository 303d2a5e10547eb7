/*
 * Mirrors the default route calendar under its id with the _history suffix appended.
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.calendar.RouteCalendar;

public class HistoryCalendar extends AbstractMirroredCalendar {

    public static final String POSTFIX = "_history";

    public HistoryCalendar() {
        super(RouteCalendar.getDefaultCalendarId() + POSTFIX);
    }


}

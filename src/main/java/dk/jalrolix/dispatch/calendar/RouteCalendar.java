/*
 * Defines the route calendar and the process-wide calendar ids: the default id comes from
 * configuration, and the rota mirror id is that id plus the rota suffix.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.rota.RotaVisit;

import java.time.LocalDate;

public interface RouteCalendar extends ServiceVisitService {
    public static String getDefaultCalendarId() {
        return defaultCalendarId;
    }

    /**
     * Computed once, when the interface is initialised. A system property named calendarid wins
     * over an environment variable of that name, and "main" is used when neither is set, which
     * makes the rota mirror id "main_rota".
     */
    static String defaultCalendarId = readDefaultCalendarId();

    private static String readDefaultCalendarId() {
        String id = System.getProperty("calendarid");
        if (id == null) {
            id = System.getenv("calendarid");
        }
        if (id == null) {
            id = "main";
        }
        return id;
    }

    /**
     * Id of the calendar that mirrors the rota (see RotaMirrorCalendarImpl).
     */
    static String getRotaMirrorCalendarId() {
        return RotaCalendar.getRotaCalendarId();
    }

    static boolean isRotaMirrorCalendarId(String calendarId) {
        return RotaCalendar.isRotaCalendarId(calendarId);
    }

    String getId();

    DayRoute getDayRoute(String routeId, LocalDate date, ResourceBranchFilter filter);

    /**
     * Get service visit represented by a rota visit on the calendar.
     */
    ServiceVisit getServiceVisitFromRota(RotaVisit rotaVisit, LocalDate date);

    default DayRoute getDayRoute(DayRouteHeaderId id, ResourceBranchFilter include) {
        return getDayRoute(id.routeId(), id.date(), include);
    }
}

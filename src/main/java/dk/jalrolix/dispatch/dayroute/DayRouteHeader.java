package dk.jalrolix.dispatch.dayroute;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.util.ThreadLocalSimpleDateFormat;

import java.time.LocalDate;
import java.util.Set;

/**
 * Header of a route for a given date. Composed ids have the form {@code routeId@dd-MM-yy}.
 * @see ResourceByDate
 *
 */
public interface DayRouteHeader extends ResourceByDate {

    // Request properties
    public static final String PROPERTY_LOCKED_TO_CALENDAR = "lockedToCalendar";
    public static final String PROPERTY_ID_SEVERAL_DAYROUTE_FEATURE = "severalDayRouteAssignments";
    
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The year has only
     * two digits, so for example "R1@05-03-24" carries the date 5 March 2024.
     */
    public static final ThreadLocalSimpleDateFormat formatDate = new ThreadLocalSimpleDateFormat("dd-MM-yy");
    
    /**
     * Returns null unless the id splits into exactly two parts. That happens when a route id
     * contains '@', or when nothing follows the '@'.
     */
    public static String getComposedIdRouteId(String composedId) {
        String[] tokens = composedId.split("@");
        return tokens.length == 2 ? tokens[0] : null;
    }

    /**
     * Returns null when there is no '@' or the date part does not parse. The failure is printed,
     * not thrown.
     */
    public static LocalDate getComposedIdDate(String composedId) {
        String[] tokens = composedId.split("@");
        try {
            return formatDate.parseLocal(tokens[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the inverse of the two getters above, for example ("R1", 2024-03-05) gives
     * "R1@05-03-24".
     */
    public static String getComposedId(String routeId, LocalDate date) {
        return routeId + "@" + formatDate.format(date);        
    }

    public default DayRouteHeaderId getDayRouteHeaderId() {return new DayRouteHeaderId(getRouteId(), getDate());}

    /**
     * The id of the day route header with the given composed id, e.g. "R1@05-03-24".
     */
    public static DayRouteHeaderId getDayRouteHeaderId(String composedId) {
        return new DayRouteHeaderId(getComposedIdRouteId(composedId), getComposedIdDate(composedId));
    }

    public String getRouteId();
    public Route getRoute();
    /**
     * @return The assigned employee or null if the route is unassigned
     */
    public Employee getAssignedEmployee();
    public String getAssignedEmployeeId();
    public boolean isAssignedEmployeeDefault();

    /**
     * @return The route properties changed on this day route
     */
    public Set<String> getChangedRouteProperties();

    /**
     * Indicates that the calendar will be generated to a fixed layout with the specified route at the specified date.
     */
    public boolean isLockToCalendar();
}

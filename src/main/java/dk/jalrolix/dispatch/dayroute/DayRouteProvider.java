package dk.jalrolix.dispatch.dayroute;

import java.util.Date;

/**
 * Service for retrieving a day-specific route. 
 *
 */
public interface DayRouteProvider {
    
    /**
     * Takes a java.util.Date, while the returned DayRoute exposes its date as a LocalDate.
     */
    public DayRoute getDayRoute(String routeId, Date date);

}

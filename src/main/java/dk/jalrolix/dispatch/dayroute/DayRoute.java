package dk.jalrolix.dispatch.dayroute;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.List;

/**
 * Combines the data about a route for a given date, and the visits to be 
 * performed on that date related to that route. The return record of 
 * {@link DayRouteProvider#getDayRoute(String, java.util.Date)}
 */
public interface DayRoute {
    /**
     * The route id and date together identify the day route; getDayRouteHeaderId is built from
     * these two values.
     */
    public String getRouteId();
    public LocalDate getDate();
    public DayRouteHeader getDayRouteHeader();
    public default DayRouteHeaderId getDayRouteHeaderId() {return new DayRouteHeaderId(getRouteId(), getDate());}

    /**
     * Visits may be returned in a specific order; see DefaultDayRoute.
     */
    public List<ServiceVisit> getVisits();

    /**
     * The newest version among the visits of this day route.
     */
    public Version getVisitVersion();
}

package dk.jalrolix.dispatch.dayroute;

import dk.jalrolix.dispatch.dayroute.impl.DefaultDayRouteHeader;

import java.time.LocalDate;

/**
 * Convenience object to pass the composite primary key for a day route header
 * @param routeId
 * @param date
 */
public record DayRouteHeaderId(String routeId, LocalDate date) {

    /**
     * Leaves the date null. Any lookup through this id receives no date.
     */
    public DayRouteHeaderId(String routeId) {
        this(routeId, null);
    }

    /**
     * @return Composed id for backward compatibility
     */
    public String getId() {
        // Delegates so that the string form matches the routeId@dd-MM-yy composed ids.
        return DefaultDayRouteHeader.getComposedId(routeId, date);
    }

}

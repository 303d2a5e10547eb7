package dk.jalrolix.dispatch.dayroute;

import dk.jalrolix.dispatch.resource.ResourceByDateService;
import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.resource.ResourceService;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

/**
 * Provider for the current state of resource entries by date by route.
 * 
 */
public interface DayRouteService extends ResourceService<DayRouteHeader>, ResourceBySourceService<DayRouteHeader>, ResourceByDateService<DayRouteHeader>{

    /**
     * The id must not be null. Its date may be null when the single-argument constructor was used.
     */
    public default DayRouteHeader getDayRouteHeader(DayRouteHeaderId id) {
        return getDayRouteHeader(id.routeId(), id.date());
    }

    /**
     * @param routeId
     * @param date
     */
    public DayRouteHeader getDayRouteHeader(String routeId, LocalDate date);

    /**
     * Proposed dates for given employee from route body AND dayRoute markered with given employee
     * @param employeeId - employeeId
     * @param fromRouteId - search for days with a confirmed assignment to this route
     * @param createSince - Dates for services created since, local time
     */
    public List<LocalDate> getAssignedDaysByEmployee(String employeeId, String fromRouteId, LocalDate createSince);

    /**
     * Proposed dates for given route either from route body OR dayRoute markered with given employee
     * @param routeId - Template route
     * @param employeeId - search for days with a confirmed assignment to this employee
     * @param createSince - Dates for services created since
     */
    public List<LocalDate> getAssignedDaysByRoute(String routeId, String employeeId, LocalDate createSince);

    /**
     * Get the set of dates between or inclusive where the given Route/Header is marked to remain at the Calendar.
     * @see DayRouteHeader#isLockToCalendar()
     * @param routeId
     * @param from
     * @param to
     */
    public Set<LocalDate> getLockedToCalendarDates(String routeId, LocalDate from, LocalDate to);

}

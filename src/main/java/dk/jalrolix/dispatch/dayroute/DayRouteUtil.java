package dk.jalrolix.dispatch.dayroute;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFamilyUtil;
import dk.jalrolix.dispatch.time.When;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class DayRouteUtil {

    /**
     * The new header must not be null. A missing previous header always counts as a change, as
     * does any difference in employee id, including to or from null.
     */
    public static boolean changeOfEmployee(DayRouteHeader d1, DayRouteHeader d2) {
        return (d1 == null || !Objects.equals(d1.getAssignedEmployeeId(), d2.getAssignedEmployeeId()));
    }

    /**
     * Same rule as for headers, applied to the route's default employee. r2 must not be null.
     */
    public static boolean changeOfEmployee(Route r1, Route r2) {
        return (r1 == null || !Objects.equals(r1.getDefaultEmployee(), r2.getDefaultEmployee()));
    }

    /**
     * @param dayRouteHeader
     * @param fallback
     * @return the transport mode of the day route, or fallback if none is set
     */
    public static TransportMode getTransportMode(DayRouteHeader dayRouteHeader, TransportMode fallback) {
        TransportMode transportMode = getTransportModeFromProperty(dayRouteHeader);
        return transportMode != null ? transportMode : fallback;
    }

    /**
     * Both headers must not be null. The decoded modes are compared by reference.
     */
    public static boolean isTransportModeChanged(DayRouteHeader prev, DayRouteHeader updated) {
        return getTransportModeFromProperty(prev) != getTransportModeFromProperty(updated);
    }

    /**
     * A missing or undecodable "transportMode" property yields null, so the caller's fallback is
     * used.
     */
    private static TransportMode getTransportModeFromProperty(DayRouteHeader dayRouteHeader) {
        String transportModeProperty = dayRouteHeader.getProperty("transportMode");
        return TransportMode.decode(transportModeProperty, null);
    }

    /**
     * Never returns null. Missing working hours become an empty list.
     */
    public static List<When> getRouteWhen(DayRouteHeader r) {
        return Optional.ofNullable(new RouteDayRouteWhenProvider().getProperty(r)).orElse(List.of());
    }

    /**
     * @param prev
     * @param current
     * @return boolean, true of arrays do not match.
     */
    public static boolean changeOfRouteWhen(DayRouteHeader prev, DayRouteHeader current) {
        // A missing previous header always counts as a change.
        return (prev == null || !Objects.equals(getRouteWhen(prev), getRouteWhen(current)));
    }

    private static List<When> getRouteBookable(DayRouteHeader r) {
        return Optional.ofNullable(new RouteDayRouteBookableProvider().getProperty(r)).orElse(List.of());
    }

    /**
     * Gets the route bookable slices intersected with the slices to route ({@link #getRouteWhen(DayRouteHeader)})
     * @param drh, not null
     * @param dayRouteService
     */
    public static List<When> getRouteBookableFinal(DayRouteHeader drh, DayRouteService dayRouteService) {
        List<When> bookable;
        // A child route takes its bookable hours from the parent's day route header on the same
        // date, then limits them by its own working hours.
        if (RouteFamilyUtil.isChild(drh.getRoute())) {
            bookable = getRouteBookable(dayRouteService.getDayRouteHeader(RouteFamilyUtil.getParentId(drh.getRoute()), drh.getDate()));
        } else {
            bookable = getRouteBookable(drh);
        }
        return getRouteBookableFinal(drh, bookable);
    }

    /**
     * Each bookable slice is intersected with each working-hours slice, and empty intersections
     * (null) are dropped. For example, bookable 08:00-12:00 with working hours 10:00-14:00 gives
     * 10:00-12:00. Results are ordered by bookable slice, then by working-hours slice.
     */
    private static List<When> getRouteBookableFinal(DayRouteHeader drh, List<When> bookable) {
        List<When> when = getRouteWhen(drh);
        return bookable.stream()
                .map(b -> when.stream()
                        .map(w -> b.intersection(w))
                        .filter(Objects::nonNull).toList())
                .flatMap(Collection::stream)
                .toList();
    }

    /**
     * Denotes that a route must remain at the current date.
     * @param drh not null
     */
    public static boolean isMarkedLockToCalendar(DayRouteHeader drh) {
        // Only the presence of the property counts; its value is ignored.
        return drh.getProperty(DayRouteHeader.PROPERTY_LOCKED_TO_CALENDAR) != null;
    }

    /**
     * Convenience function to check an assigned employee exists on the day route of a visit
     * @param dayRouteService
     * @param  ServiceVisit v -> uses v.getRouteId()
     */
    public static boolean isEmployeeAssigned(DayRouteService dayRouteService, ServiceVisit v) {
        // False both when the day route header is missing and when it has no assigned employee id.
        return Optional.ofNullable(dayRouteService.getDayRouteHeader(v.getRouteId(), v.getDate())).map(DayRouteHeader::getAssignedEmployeeId).isPresent();
    }

    /**
     * Return qualifications of the assigned employee, or else those added to a day route
     * @param drh
     */
    public static Set<QualificationReference> getQualifications(DayRouteHeader drh){
        // The assigned employee's qualifications take precedence. The day route's own
        // qualifications apply only while it is unassigned.
        Employee e = drh.getAssignedEmployee();
        if (e != null) {
            return QualificationUtil.getQualifications(e);
        }
        return Optional.ofNullable(new RouteDayRouteQualificationProvider().getProperty(drh)).orElse(Set.of());
    }
}

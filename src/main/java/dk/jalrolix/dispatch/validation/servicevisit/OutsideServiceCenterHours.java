/*
 * Flags a visit on a service-centre route when none of that route's time windows for the visit's
 * date contains the visit's when. The rule is re-run on a route change, on the base visit
 * triggers, or when the time windows of a day route header or route change. Visits whose route is
 * missing or is not a service centre are excluded.
 */
package dk.jalrolix.dispatch.validation.servicevisit;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class OutsideServiceCenterHours extends AbstractServiceVisitValidator {
    private final DayRouteService dayRouteService;
    private final RouteService routeService;

    public OutsideServiceCenterHours(DayRouteService dayRouteService,
            RouteService routeService, PropertyService propertyService) {
        this.dayRouteService = dayRouteService;
        this.routeService = routeService;
    }

    @Override
    public boolean isValidationNeeded(ServiceVisit prev, ServiceVisit current) {
        // Adds a move to another route to the base triggers of owner change and when change.
        return ServiceVisitUtil.changeOfRoute(prev, current) || super.isValidationNeeded(prev, current);
    }

    @Override
    public boolean isValidationNeeded(DayRouteHeader prev, DayRouteHeader current) {
        return DayRouteUtil.changeOfRouteWhen(prev, current);
    }

    @Override
    public boolean isValidationNeeded(Route prev, Route current) {
        return RouteUtil.changeOfRouteWhen(prev, current);
    }

    @Override
    public boolean includeResource(ServiceVisit visit) {
        // Optional lets a route id with no route (null) exclude the visit instead of failing.
        return super.includeResource(visit)
                && Optional.ofNullable(routeService.getResource(visit.getRouteId()))
                        .map(RouteUtil::isServiceCenter).orElse(false);
    }

    @Override
    public List<Violation> calculate(ServiceVisit visit) {
        List<Violation> violations = new LinkedList<>();

        // calculate repeats the inclusion check, so an excluded visit yields an empty list.
        if (includeResource(visit)) {
            DayRouteHeader drh = dayRouteService
                    .getDayRouteHeader(visit.getRouteId(), visit.when().getLocalDate());
            // An empty window list makes anyMatch false and so reports a violation. With windows
            // 08:00–12:00 and 13:00–16:00, a visit from 11:30 to 12:30 lies inside neither and is
            // flagged.
            boolean missing = !DayRouteUtil.getRouteWhen(drh).stream()
                    .anyMatch(w -> w.contains(visit.when()));
            if (missing) {
                Violation vi = new ViolationImpl(SubType.Visit_OutsideServiceCenterHours,
                        visit.getId(),
                        getDate(visit));
                violations.add(vi);
            }
        }
        return violations;
    }

}

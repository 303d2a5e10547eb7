package dk.jalrolix.dispatch.planning;

import dk.jalrolix.dispatch.calendar.DeliveredState;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.time.WhenDate;

import java.time.LocalDate;
import java.util.Date;
import java.util.function.Predicate;

public class PlanningUtil
{
    /**
     * A visit is planned only if every check passes: not deleted, not a child, not cancelled, not
     * NotDelivered, not suspended, not an internal visit on a refused route, and not in the past.
     */
    public static boolean shouldPlanVisit(PlanningOperation operation, ServiceVisit v, ServiceVisitFamilyUtil util, Predicate<DayRouteHeaderId> planOnRoute) {
        return !v.isDeleted() && !ServiceVisitFamilyUtil.isChild(v)
               && !util.isCancelled(v) && DeliveredState.getState(v) != DeliveredState.NotDelivered //Negative state
               && (!util.isSuspended(v))
               && !ignoreInternal(v, planOnRoute) && !ignorePast(operation, v) //Time
        ;
    }

    /**
     * Internal-customer visits are skipped unless planOnRoute accepts their day route header;
     * other visit types always pass this check.
     */
    private static boolean ignoreInternal(ServiceVisit visit, Predicate<DayRouteHeaderId> planOnRoute) {
        return ServiceVisitUtil.getType(visit) == Customer.Type.Internal && !planOnRoute.test(visit.getDayRouteHeaderId());
    }

    // Visits on earlier days, or today's visits that have already started, are skipped unless completed visits are planned
    public static boolean ignorePast(PlanningOperation operation, ServiceVisit visit) {
        // A null operation counts as not planning completed visits, so past visits are then
        // skipped.
        if (visit.getDate().isAfter(LocalDate.now()) || (operation != null && operation.shouldPlanCompleted()))
            return false;

        if (visit.getDate().equals(LocalDate.now())) {
            var now = WhenDate.minutesOnThisDay(new Date());
            // A visit that starts exactly at the current minute counts as started and is skipped.
            return visit.when().getFrom() <= now;
        }

        return true;
    }
}

/*
 * Measures how the planned visits of external customers spread across routes. Both calculate
 * methods share getRoutesByCustomer, which groups distinct route ids under each customer id. The
 * int version counts customers found on more than one route. The string version summarises how
 * many customers fall on each route count. Profile, day routes, original and stashed visits are
 * not used by either method.
 */
package dk.jalrolix.dispatch.planning.measures;

import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.planning.impl.PlanningJob;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class CustomerDistributionMeasure implements PlanningMeasure<DayRouteHeader, ServiceVisit> {

    public CustomerDistributionMeasure() {
    }

    @Override
    public boolean enabled() {
        return true;
    }

    /**
     * The number of external customers planned on more than one route.
     */
    @Override
    public int calculate(PlanningProfile profile, Collection<DayRouteHeader> dayRoutes, List<ServiceVisit> originalVisits, List<ServiceVisit> plannedVisits, List<ServiceVisit> stashedVisits) {
        // Example: customer A on routes {r1, r2} and B on {r1} gives 1, since only A has more than
        // one route.
        return (int) getRoutesByCustomer(plannedVisits).values().stream().filter(routes -> routes.size() > 1).count();
    }

    @Override
    public String calculate(PlanningJob<?, ?> planningJob, Collection<DayRouteHeader> dayRoutes, List<ServiceVisit> originalVisits, List<ServiceVisit> plannedVisits, List<ServiceVisit> stashedVisits) {
        var routesByCustomer = getRoutesByCustomer(plannedVisits);
        // TreeMap keeps the route counts ascending, so the text lists one route before two, and so
        // on.
        var distributionByRouteCount = new TreeMap<Integer, Integer>();
        routesByCustomer.values().forEach(routes -> {
            int routeCount = routes.size();
            // Adds one per customer to its route count. Example: A on two routes, B and C on one
            // each gives {1=2, 2=1}.
            distributionByRouteCount.merge(routeCount, 1, Integer::sum);
        });
        // Each entry becomes customer count, "på", route count. For example, {1=2, 2=1} gives "2
        // på 1, 1 på 2", and no qualifying customers gives an empty string.
        return distributionByRouteCount.entrySet().stream()
                .map(e -> e.getValue() + " p\u00e5 " + e.getKey())
                .collect(Collectors.joining(", "));
    }

    private static HashMap<String, Set<String>> getRoutesByCustomer(List<ServiceVisit> plannedVisits) {
        var routesByCustomer = new HashMap<String, Set<String>>();
        for (var visit : plannedVisits) {
            // Visits whose current owner is the External origin are left out.
            if (visit.getCurrentOwner() == ServiceVisit.Origin.External) {
                continue;
            }
            var customer = visit.getCustomer();
            // Only customers of the External type are counted.
            if (customer.getType() != Customer.Type.External) {
                continue;
            }
            var customerId = customer.getId();
            var routeId = visit.getRouteId();
            // Visits missing either id are skipped rather than grouped under null.
            if (customerId == null || routeId == null) {
                continue;
            }
            // The set removes duplicates, so several visits of one customer on the same route
            // count as one route.
            routesByCustomer.computeIfAbsent(customerId, k -> new HashSet<>())
                    .add(routeId);
        }
        return routesByCustomer;
    }
}

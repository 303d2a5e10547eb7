/*
 * Gathers the inputs that planning jobs need: per-command route time providers, visit profiles,
 * personal visits and expected visit times. It also holds static helpers that turn a job's day
 * routes into sub routes and route dividers and decide which visits to plan. Instance methods hand
 * out the injected functions, while the static helpers read the job's visits by route and its
 * planOnRoute, planWhen, planVisit and isLocked answers, plus the operation's shouldPlanCompleted
 * flag. Both the sub route cut-off and the visit filter compare against the current date and
 * clock, so their results depend on when they are called.
 */
package dk.jalrolix.dispatch.planning;

import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.calendar.DeliveredState;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.features.DecisionSupportFeature;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.planning.impl.ExpectedWhenProvider;
import dk.jalrolix.dispatch.planning.impl.PlanningJob;
import dk.jalrolix.dispatch.planning.impl.RouteWhenProvider;
import dk.jalrolix.dispatch.planning.optaplanner.OptaRoute;
import dk.jalrolix.dispatch.planning.optaplanner.OptaRouteDivider;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSubRoute;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.TimedResource;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Planning helpers shared by every planning handler: the per-command route provider, the visit
 * profiles, the expected WHEN of a visit, the personal visits of a command and the sub routes and
 * route dividers of a planning job.
 */
public class PlanningUtil
{
    private final Rota rota;
    private final Function<Command, RouteWhenProvider> routeWhenProvider;
    private final Function<String, VisitProfile> visitProfileProvider;
    private final PlanningPersonalUtil planningPersonalUtil;
    /**
     * Feature parameter from the decision support configuration, default false; its value is read
     * on every expected-when call.
     */
    private final PropertySetValueMonitor<Boolean> useRotaForExpectedWhen;

    public PlanningUtil(Rota rota, PropertyService propertyService, Function<Command, RouteWhenProvider> routeWhenProvider,
            Function<String, VisitProfile> visitProfileProvider, PlanningPersonalUtil planningPersonalUtil) {
        this.rota = rota;
        this.routeWhenProvider = routeWhenProvider;
        this.visitProfileProvider = visitProfileProvider;
        this.planningPersonalUtil = planningPersonalUtil;
        FeatureConfigurationMonitor featureMonitor = DecisionSupportFeature.getFeatureConfigurationMonitor(propertyService);
        useRotaForExpectedWhen = featureMonitor.getBooleanParameterMonitor("useRotaForExpectedWhen", false);
    }

    public RouteWhenProvider getRouteWhenProvider(Command command) {
        return routeWhenProvider.apply(command);
    }

    public Function<String, VisitProfile> getVisitProfileProvider() {
        return visitProfileProvider;
    }

    public List<ServiceVisit> getPersonalVisits(Command command) {
        return planningPersonalUtil.getPersonalVisitsFromCommand(command);
    }

    /**
     * The start of the expected time comes from the rota where possible, but the duration always
     * comes from the resource's own when(). For example, a service visit of rota origin whose rota
     * visit starts at 480, and which itself now lasts 45 minutes, gives When(480, 45) while the
     * flag is on.
     */
    private final ExpectedWhenProvider expectedWhenProvider = new ExpectedWhenProvider() {

        @Override
        public When apply(TimedResource r) {
            When rawWhen;
            if (r instanceof RotaVisit) {
                rawWhen = ((RotaVisit) r).when();
            } else {
                // Anything that is not a RotaVisit must be a ServiceVisit, otherwise this cast
                // throws ClassCastException.
                ServiceVisit v = (ServiceVisit) r;
                if (useRotaForExpectedWhen.get() && v.getOrigin() == ServiceVisit.Origin.Rota) {
                    // If the rota holds no resource for the origin id, the visit's own when() is
                    // used, just as if the flag were off.
                    rawWhen = Optional.ofNullable(rota.getResource(v.getOriginId())).map((rv) -> rv.when(v.getDate())).orElse(v.when());
                } else {
                    rawWhen = v.when();
                }
            }
            return new When(rawWhen.getFrom(), r.when().getDuration());
        }
    };

    public ExpectedWhenProvider getExpectedWhenProvider() {
        return expectedWhenProvider;
    }

    /**
     * The plannable time of each day route of the job, as sub routes from the location before the
     * route to the location after it. Routes with no plannable time left are skipped.
     */
    public static Map<DayRouteHeaderId, List<OptaSubRoute>> getSubRoutes(PlanningJob<DayRouteHeader, ServiceVisit> planningJob,
            TransportDayRouteUtil transportUtil) {
        // Only routes the job plans on are kept; Collectors.toMap throws IllegalStateException if
        // two route headers share a DayRouteHeaderId.
        Map<DayRouteHeaderId, List<OptaSubRoute>> subRouteMap = planningJob.getVisitsByRoute().entrySet().stream()
                .filter(e -> planningJob.planOnRoute(e.getKey().getDayRouteHeaderId()))
                .collect(Collectors.toMap(e -> e.getKey().getDayRouteHeaderId(), e -> {
                    DayRouteHeader header = e.getKey();
                    TransportDayRouteUtil util = transportUtil.getInstance(header, e.getValue());
                    GeoLocation from = util.getLocationBeforeRoute();
                    GeoLocation to = util.getLocationAfterRoute();
                    // Each planning window is first cut to the present by cutoffPast, which
                    // returns null for past days. Nulls are dropped and the rest sorted before
                    // When.merge joins them into the windows that become sub routes.
                    List<When> whens = planningJob.planWhen(header.getDayRouteHeaderId()).stream()
                            .map(when -> cutoffPast(planningJob.getOperation(), when, header.getDate()))
                            .filter(Objects::nonNull)
                            .sorted().toList();
                    return When.merge(whens).stream()
                            .map(when -> new OptaSubRoute(header.getDayRouteHeaderId().getId(), from, to, when, 1L)).toList();
                }));
        // A second pass removes routes whose windows were all cut away, so no empty list is
        // returned.
        return subRouteMap.entrySet().stream().filter(e -> !e.getValue().isEmpty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Unless completed visits should be planned, a route for a date prior to today is skipped,
     * and for a route for today the minutes before now are ignored.
     */
    public static When cutoffPast(PlanningOperation operation, When when, LocalDate d) {
        if (!d.isAfter(LocalDate.now()) && !operation.shouldPlanCompleted()) {
            if (d.equals(LocalDate.now())) {
                // Example: at 10:00 now is 600, so a window 480 to 960 is cut to 600 to 960 by
                // intersecting it with a day-long window starting at 600.
                int now = WhenDate.minutesOnThisDay(new Date());
                return when.intersection(new When(now, When.ALL_DAY.getDuration()));
            }
            return null;
        }
        return when;
    }

    /**
     * Each locked visit the job plans becomes a divider of its route that starts and ends at its
     * own location and keeps its current time.
     */
    public static Map<DayRouteHeaderId, List<OptaRouteDivider>> getRouteDividers(PlanningJob<DayRouteHeader, ServiceVisit> planningJob) {
        // Unlike getSubRoutes, every route of the job gets an entry, possibly an empty list, and
        // planOnRoute is not tested. Dividers are sorted by their natural order.
        return planningJob.getVisitsByRoute().entrySet().stream().collect(Collectors.toMap(
                e -> e.getKey().getDayRouteHeaderId(),
                e -> e.getValue().stream().filter(planningJob::planVisit).filter(planningJob::isLocked)
                        .map(v -> new OptaRouteDivider(v.getId(), v.getDayRouteHeaderId().getId(), v.getGeoLocation(),
                                v.getGeoLocation(), v.when(), 1L))
                        .sorted().toList()));
    }

    /**
     * Delegates to OptaRoute with the same arguments.
     */
    public static List<OptaSubRoute> mergeSubRoutesWithRouteDividers(List<OptaSubRoute> subroutes,
            List<OptaRouteDivider> dividers, long days) {
        return OptaRoute.mergeSubRoutesWithRouteDividers(subroutes, dividers, days);
    }
    /**
     * A visit is planned only if every check passes: it is not deleted, not a child in its visit
     * family, not cancelled, not in the NotDelivered state, not suspended, not an internal visit
     * on a route the job does not plan, and not in the past for this operation.
     */
    public static boolean shouldPlanVisit(PlanningOperation operation, ServiceVisit v, ServiceVisitFamilyUtil util, Predicate<DayRouteHeaderId> planOnRoute) {
        return !v.isDeleted() && !ServiceVisitFamilyUtil.isChild(v)
               && !util.isCancelled(v) && DeliveredState.getState(v) != DeliveredState.NotDelivered //Negative state
               && (!util.isSuspended(v))
               && !ignoreInternal(v, planOnRoute) && !ignorePast(operation, v) //Time
        ;
    }

    private static boolean ignoreInternal(ServiceVisit visit, Predicate<DayRouteHeaderId> planOnRoute) {
        // Internal-type visits are dropped only when their route is one the job does not plan on;
        // on a planned route they are kept.
        return ServiceVisitUtil.getType(visit) == Customer.Type.Internal && !planOnRoute.test(visit.getDayRouteHeaderId());
    }

    // Visits on earlier days, or today's visits that have already started, are skipped unless completed visits are planned
    public static boolean ignorePast(PlanningOperation operation, ServiceVisit visit) {
        // A null operation is treated as one that does not plan completed visits.
        if (visit.getDate().isAfter(LocalDate.now()) || (operation != null && operation.shouldPlanCompleted()))
            return false;

        if (visit.getDate().equals(LocalDate.now())) {
            var now = WhenDate.minutesOnThisDay(new Date());
            // A visit starting exactly now counts as past: with now at 600, a visit from 600 is
            // skipped and one from 601 is planned.
            return visit.when().getFrom() <= now;
        }

        return true;
    }
}

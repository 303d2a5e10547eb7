/*
 * Builds per-profile visit counts, keyed by date, resource group, part of day and employee, over a
 * window that runs from eight weeks before this week's Monday to the Sunday of next week. It also
 * computes signed deltas (+1 for an added visit, −1 for a removed one) when service visits, rota
 * visits, agreements, routes or day route headers change. Subclasses decide which visits count,
 * how a visit becomes a delta and which profiles are calculated at all; every public entry point
 * first checks calculateProfile or changesProfile. Delta lists are combined and passed through
 * VisitProfileDelta.removeCancelled before they are returned. Static helpers store deltas in
 * activity log properties under a "delta#" prefix, and can clear or count them.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;

import java.text.ParseException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply getGroupingId, getVisits, the three-argument getDelta and calculateProfile;
 * the rest of the class builds its counting and delta logic on those four methods.
 */
public abstract class VisitProfileUtil extends VisitProfileEncoder {

    protected static final Logger log = Logger.getLogger(VisitProfileUtil.class.getName());

    /**
     * Property under which an encoded profile is read by the one-argument dateExtentionNeeded.
     */
    public static final String PROPERTY_ID = "visitprofile";
    public static final String PROPERTYSET_FEATURE_ID = "visitprofile";
    public static final String SELECTABLE_PERIODS_IN_WEEKS = "selectablePeriodsInWeeks";
    public static final String RECALCULATE_ON_DELTA_COUNT = "recalculateOnDeltaCount";

    protected final ServiceVisitService serviceVisitService;
    protected final DayRouteService dayRouteService;
    protected final RouteService routeService;
    /**
     * Created in the constructor around the given visit service; include and the delta builders
     * use it for family checks and resource groups.
     */
    protected final ServiceVisitFamilyUtil serviceVisitFamilyUtil;
    private final RotaVisitFamilyUtil rotaVisitFamilyUtil;

    private final ServiceAgreementService serviceAgreementService;

    /**
     * Source of the rota visits that belong to an agreement, used when an agreement changes.
     */
    private final Rota rota;

    /**
     * Encodes and decodes the profiles this util computes.
     */
    protected final ProfileEncoder profileEncoder;

    public VisitProfileUtil(ServiceAgreementService serviceAgreementService, ServiceVisitService serviceVisitService,
            DayRouteService dayRouteService, Rota rota, RouteService routeService, PropertyService propertyService, ProfileEncoder profileEncoder) {
        super(propertyService);
        this.profileEncoder = profileEncoder;
        this.serviceAgreementService = serviceAgreementService;
        this.serviceVisitService = serviceVisitService;
        this.dayRouteService = dayRouteService;
        this.routeService = routeService;
        this.rota = rota;
        // The two family utils are built here rather than passed in, so they always wrap the same
        // visit service and rota that the constructor receives.
        this.serviceVisitFamilyUtil = new ServiceVisitFamilyUtil(this.serviceVisitService);
        this.rotaVisitFamilyUtil = new RotaVisitFamilyUtil(rota);
    }

    public static LocalDate getFrom() {
        // On a Wednesday, with(MONDAY) steps back two days to this week's Monday, and
        // minusWeeks(8) then gives the start of the profile window.
        return LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(8);
    }

    public static LocalDate getTo() {
        // ISO weeks run Monday to Sunday, so with(SUNDAY) moves forward to this week's end, and
        // plusWeeks(1) makes the window end on the last day of next week.
        return LocalDate.now().with(DayOfWeek.SUNDAY).plusWeeks(1);
    }

    public VisitProfile getVisitProfile(String customerId) {
        return getVisitProfile(customerId, getFrom(), getTo());
    }

    /**
     * Widens a stored profile to reach the date and counts only the days that are new; existing
     * counts are kept. Profiles that are not calculated, and dates already inside the range,
     * return the same object unchanged.
     */
    public VisitProfile extendVisitProfile(VisitProfile profile, LocalDate date) {
        if (!calculateProfile(profile.getId())) {
            return profile;
        }

        if (date.isBefore(profile.getFrom())) {
            VisitProfileModifiable pm = new VisitProfileModifiable(new VisitProfile(profile, date, profile.getTo()));
            // Only the gap from the new start to the day before the old start is fetched, so no
            // day is counted twice.
            addVisits(pm, date, profile.getFrom().minusDays(1));
            return pm;
        } else if (date.isAfter(profile.getTo())) {
            VisitProfileModifiable pm = new VisitProfileModifiable(new VisitProfile(profile, profile.getFrom(), date));
            addVisits(pm, profile.getTo().plusDays(1), date);
            return pm;
        } else {
            return profile;
        }
    }

    /**
     * Recounts the aggregation buckets that contain the given dates. Dates outside the profile are
     * ignored. Each affected bucket is cleared and then counted again from getVisits.
     */
    public VisitProfile recalculateVisitProfile(VisitProfile p, Set<LocalDate> dates) {
        if (!calculateProfile(p.getId())) {
            return p;
        }

        // Keys are bucket starts and values are bucket ends. Dates in the same bucket collide on
        // the key, and the merge function keeps one of them. The TreeMap sorts buckets by their
        // start.
        SortedMap<LocalDate, LocalDate> aggregationsIntervals = new TreeMap<>(dates.stream()
                .filter(d -> p.includes(d)) // Restrict dates to date range
                .map(p::getAggregationDate)
                .collect(Collectors.toMap(Function.identity(), d -> p.getAggregationIntervalEnd(d), (a, b) -> a)));

        // Merge interval if possible
        TreeMap<LocalDate, LocalDate> mergedIntervals = new TreeMap<>();
        // reduce is used only for its side effect on mergedIntervals. Its first call compares the
        // second bucket, so the first bucket is put in beforehand; with a single bucket the lambda
        // never runs.
        if (!aggregationsIntervals.isEmpty()) {
            LocalDate first = aggregationsIntervals.firstKey();
            mergedIntervals.put(first, aggregationsIntervals.get(first));
            aggregationsIntervals.entrySet().stream()
                    .reduce((a, b) -> {
                        Map.Entry<LocalDate, LocalDate> front = mergedIntervals.lastEntry();
                        // Adjacent or overlapping buckets extend the current interval. For
                        // example, a bucket ending on a Sunday and one starting the next Monday
                        // merge, because Sunday plus one day is not before Monday. A gap starts a
                        // new interval.
                        if (!front.getValue().plusDays(1).isBefore(b.getKey())) {
                            mergedIntervals.put(front.getKey(), b.getValue());
                        } else {
                            mergedIntervals.put(b.getKey(), b.getValue());
                        }
                        return b;
                    });
        }

        // Every day of each merged interval is removed from the count map, so that addVisits below
        // counts those days from zero rather than adding to the old values.
        Map<LocalDate, Map<String, Map<PartOfDay, Map<String, Integer>>>> count = p.getVisitCount();
        mergedIntervals.entrySet().forEach(a -> {
            for (LocalDate d = a.getKey(); !d.isAfter(a.getValue()); d = d.plusDays(1)) {
                count.remove(d);
            }
        });
        VisitProfileModifiable pm = new VisitProfileModifiable(new VisitProfile(p.getId(), p.getProperties(),
                p.getVersion(), count, p.getFrom(), p.getTo(), Set.of(), null));
        mergedIntervals.entrySet().forEach(a -> addVisits(pm, a.getKey(), a.getValue()));

        return pm;
    }

    public VisitProfile getVisitProfile(String customerId, LocalDate from, LocalDate to) {
        // A new profile starts with an empty count map and the null version; it stays empty when
        // calculateProfile is false.
        VisitProfileModifiable profile = new VisitProfileModifiable(new VisitProfile(customerId, from, to, new HashMap<>(),
                Version.getNullVersion()));

        if (calculateProfile(profile.getId())) {
            addVisits(profile, from, to);
        }
        return profile;
    }

    /**
     * The grouping id a visit of the agreement is counted under.
     */
    protected abstract String getGroupingId(ServiceAgreement sa);

    /**
     * The visits counted in the profile with the given id.
     */
    protected abstract List<ServiceVisit> getVisits(String profileId, LocalDate from, LocalDate to);

    /**
     * The delta a visit adds (or removes) in its profile; null when the visit does not count.
     */
    protected abstract VisitProfileDelta getDelta(ServiceVisit visit, boolean trueIfAdded, ServiceVisitFamilyUtil serviceVisitFamilyUtil);

    /**
     * A visit with two resource groups is counted once in each group. Visits whose delta is null
     * add nothing. The private two-argument getDelta resolves to the subclass's getDelta together
     * with this class's family util.
     */
    private void addVisits(VisitProfileModifiable profile, LocalDate from, LocalDate to) {
        List<ServiceVisit> visits = getVisits(profile.getId(), from, to);
        visits.stream()
                .map(v -> getDelta(v, true))
                .filter(Objects::nonNull)
                .forEach(p -> p.getResourceGroup()
                .forEach(rg -> profile.applyCount(p.getDate(), rg, p.getPartOfDay(), p.getEmployeeId(), p.getDelta()))
        );
    }

    /**
     * Skips deleted visits, child visits of a family and visits the family util reports as
     * cancelled. The method is protected, so subclasses may widen or narrow it.
     */
    protected boolean include(ServiceVisit visit) {
        return !visit.isDeleted()
                && !ServiceVisitFamilyUtil.isChild(visit)
                && !serviceVisitFamilyUtil.isCancelled(visit);
    }

    public abstract boolean calculateProfile(String customerId);

    /**
     * Checks whether for the same date, routeId and customerId, either employeeId or resourceGroup has changed. When true, the profiles differ for the customer
     * on the given date.
     */
    public boolean changesProfile(ServiceVisit v1, ServiceVisit v2) {
        // v1 is treated as removed and v2 as added, so this is true whenever removeCancelled
        // leaves any delta.
        Collection<VisitProfileDelta> deltas = getDelta(v1, v2);
        return !deltas.isEmpty();
    }

    public boolean changesProfile(RotaVisit v1, RotaVisit v2) {
        // Compares the two rota visits only over the days from today through getTo().
        Collection<VisitProfileDelta> deltas = getDelta(v1, v2);
        return !deltas.isEmpty();
    }

    /**
     * A null date is treated as the window end. The result is true when both dates are equal, or
     * when the whole span between them lies before from or after to. For example, a start moved
     * from months ago to one month ago lies entirely before today, so it gives true; a start moved
     * to tomorrow gives false.
     */
    private static boolean noChangeInDateRange(LocalDate prev, LocalDate updated, LocalDate from, LocalDate to) {
        if (prev == null) {
            prev = to;
        }
        if (updated == null) {
            updated = to;
        }

        if (prev.isBefore(updated)) {
            return updated.isBefore(from) || prev.isAfter(to);
        } else if (prev.isAfter(updated)) {
            return prev.isBefore(from) || updated.isAfter(to);
        } else { // prev.equals(updated)
            return true;
        }
    }

    public boolean changesProfile(ServiceAgreement prev, ServiceAgreement updated) {
        // With no previous agreement nothing is reported. The updated agreement is dereferenced,
        // so it must not be null.
        if (prev == null) {
            return false;
        }
        // The check covers today through the end of next week, not the full profile window that
        // starts eight weeks back.
        LocalDate from = LocalDate.now();
        LocalDate to = getTo();

        if (noChangeInDateRange(prev.getStartDate(), updated.getStartDate(), from, to)
                && noChangeInDateRange(prev.getEndDate(), updated.getEndDate(), from, to)) {
            // Only inactive periods that cover the start of today or the end of the last day
            // count. 0 and When.MIDNIGHT are the first and last minute of the day.
            Set<ActiveResourceInactivePeriod> prevPeriods = prev.getInactivePeriods().stream()
                    .filter(p -> p.includes(from, 0) || p.includes(to, When.MIDNIGHT))
                    .collect(Collectors.toSet());
            Set<ActiveResourceInactivePeriod> postPeriods = updated.getInactivePeriods().stream()
                    .filter(p -> p.includes(from, 0) || p.includes(to, When.MIDNIGHT))
                    .collect(Collectors.toSet());
            // Set equality depends on how ActiveResourceInactivePeriod implements equals and
            // hashCode.
            return !Objects.equals(prevPeriods, postPeriods);
        } else {
            return true;
        }
    }

    public Collection<VisitProfileDelta> getDelta(RotaVisit visit, String prevEmployee, String updatedEmployee) {
        // Removal and addition of the rota visit for every day from today to getTo() are combined
        // before removeCancelled.
        // The removal is counted under prevEmployee and the addition under updatedEmployee.
        RepeatedServiceVisit rp = RepeatedServiceVisit.createRepeatedVisit(visit);
        // Each day yields a −1 under the previous employee and a +1 under the updated one; days
        // with no included visit or no resource group give nothing.
        return VisitProfileDelta.removeCancelled(LocalDate.now().datesUntil(getTo().plusDays(1))
                .map(date -> rp.getServiceVisit(date, serviceAgreementService, routeService, serviceVisitService, rotaVisitFamilyUtil, dayRouteService))
                .flatMap(v -> Stream.of(getDelta(v, false, x -> prevEmployee), getDelta(v, true, x -> updatedEmployee)))
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    public Collection<VisitProfileDelta> getDelta(ServiceVisit visit, String prevEmployee, String updatedEmployee) {
        // The employee lambdas replace the family util's employee lookup. If both employees are
        // equal, the result is a −1 and a +1 with the same key.
        return VisitProfileDelta.removeCancelled(Stream.of(
                getDelta(visit, false, x -> prevEmployee),
                getDelta(visit, true, x -> updatedEmployee))
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    public Collection<VisitProfileDelta> getDelta(ServiceVisit removed, ServiceVisit added) {
        // Either visit may be null, and a null visit gives no delta. The removed visit counts −1
        // and the added one +1.
        return VisitProfileDelta.removeCancelled(Stream.of(
                getDelta(removed, false),
                getDelta(added, true))
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    public PartOfDay getPartOfDay(String routeId, When defaultWhen) {
        // If the route is unknown, or has no route time, the caller's default is used; otherwise
        // the route time is widened by When.coveringWhen.
        When when = Optional.ofNullable(routeService.getResource(routeId))
                .map(RouteUtil::getRouteWhen)
                .map(w -> When.coveringWhen(w))
                .orElseGet(() -> defaultWhen);
        // The part of day is picked from the midpoint of that time span.
        return partOfDayUtil.getTimeSlot(when.getMidpoint());
    }

    private VisitProfileDelta getDelta(ServiceVisit visit, boolean trueIfAdded) {
        // Passing the family util selects the subclass's abstract getDelta, not the
        // employee-lambda overload below.
        return getDelta(visit, trueIfAdded, serviceVisitFamilyUtil);
    }

    /**
     * Counts with this class's own rules instead of the subclass's getDelta: include, the resource
     * groups from the family util, and the employee given by the function.
     */
    private VisitProfileDelta getDelta(ServiceVisit visit, boolean trueIfAdded, Function<ServiceVisit, String> employeeFunction) {
        if (visit == null || !include(visit)) {
            return null;
        }

        Set<String> resourceGroup = serviceVisitFamilyUtil.getResourceGroups(visit);
        if (resourceGroup.isEmpty()) {
            return null;
        }

        // A null employee is stored as the empty string, so that it still forms a count key.
        String employeeId = Optional.ofNullable(employeeFunction.apply(visit)).orElse("");

        // The visit's own time is the fallback when its route gives none.
        PartOfDay partOfDay = getPartOfDay(visit.getRouteId(), visit.when());

        return new VisitProfileDelta(resourceGroup, visit.getDate(), partOfDay, employeeId, trueIfAdded ? 1 : -1);
    }

    public Collection<VisitProfileDelta> getDelta(RotaVisit removed, RotaVisit added) {
        // A null removed visit means a new rota visit, so only additions from today through
        // getTo() are returned.
        Stream<VisitProfileDelta> d2 = getDelta(added, LocalDate.now(), getTo(), true);
        if (removed == null) {
            return d2.toList();
        }
        Stream<VisitProfileDelta> d1 = getDelta(removed, LocalDate.now(), getTo(), false);
        // Deltas are grouped by date and each date's list goes through removeCancelled on its own,
        // so a removal is only paired with an addition on the same day.
        Map<LocalDate, Collection<VisitProfileDelta>> x = Stream.concat(d1, d2)
                .collect(Collectors.groupingBy(VisitProfileDelta::getDate,
                        Collectors.collectingAndThen(Collectors.toList(), VisitProfileDelta::removeCancelled))
                );
        return x.values().stream().flatMap(Collection::stream).toList();
    }

    private Stream<VisitProfileDelta> getDelta(RotaVisit visit, LocalDate from, LocalDate to, boolean trueIfAdded) {
        return getDelta(visit, from, to, trueIfAdded, null);
    }

    /**
     * A null family util counts with this util's own.
     */
    protected Stream<VisitProfileDelta> getDelta(RotaVisit visit, LocalDate from, LocalDate to, boolean trueIfAdded, ServiceVisitFamilyUtil familyUtil) {
        // Each day from from through to inclusive produces one generated service visit; datesUntil
        // excludes its end, hence the plusDays(1). Days for which getDelta returns null are
        // dropped.
        ServiceVisitFamilyUtil myFamilyUtil = familyUtil != null ? familyUtil : serviceVisitFamilyUtil;
        RepeatedServiceVisit rp = RepeatedServiceVisit.createRepeatedVisit(visit);
        return from.datesUntil(to.plusDays(1))
                .map(date -> rp.getServiceVisit(date, serviceAgreementService, routeService, serviceVisitService, rotaVisitFamilyUtil, dayRouteService))
                .map(v -> getDelta(v, trueIfAdded, myFamilyUtil))
                .filter(Objects::nonNull);
    }

    public static FeatureConfigurationMonitor getFeatureConfigurationMonitor(PropertyService propertyService) {
        return propertyService.getFeatureMonitor(PROPERTYSET_FEATURE_ID);
    }

    /**
     * Lists the Monday of every week from the week of from through the week of to. For example,
     * from a Wednesday to the Tuesday two weeks later gives three Mondays. If to's week lies
     * before from's week, the list is empty.
     */
    public static List<LocalDate> getWeeks(LocalDate from, LocalDate to) {
        List<LocalDate> weeks = new LinkedList<>();
        for (LocalDate monday = from.with(DayOfWeek.MONDAY); !to.with(DayOfWeek.MONDAY).isBefore(monday); monday = monday.plusWeeks(1)) {
            weeks.add(monday);
        }
        return weeks;
    }

    public boolean changesProfile(Route prev, Route updated) {
        // A null previous route reports no change. Only a change of the default employee affects
        // profiles.
        return prev != null && !Objects.equals(prev.getDefaultEmployee(), updated.getDefaultEmployee());
    }

    public Map<String, Collection<VisitProfileDelta>> getDelta(Route prev, Route updated) {
        if (!changesProfile(prev, updated)) {
            return Map.of();
        }

        // Only days whose header says the default employee is assigned are affected, because on
        // other days a different employee drives the route. Deltas are merged per customer across
        // all days and passed through removeCancelled once per customer.
        Map<String, Collection<VisitProfileDelta>> deltas = LocalDate.now().datesUntil(getTo().plusDays(1))
                .filter(d -> dayRouteService.getDayRouteHeader(updated.getId(), d).isAssignedEmployeeDefault()) // Only days where the default employee is assigned
                .map(d -> getDelta(updated.getId(), d, prev.getDefaultEmployee(), updated.getDefaultEmployee()))
                .flatMap(x -> x.entrySet().stream())
                .collect(Collectors.groupingBy(Map.Entry::getKey,
                        Collectors.collectingAndThen(Collectors.flatMapping(x -> x.getValue().stream(), Collectors.toList()),
                                VisitProfileDelta::removeCancelled)));
        return deltas;
    }

    /**
     * With no earlier header, the route's default employee stands in as the previous assignment;
     * if the route is unknown, it is null.
     */
    private String getPrevEmployee(DayRouteHeader prev, DayRouteHeader updated) {
        String prevEmployee;
        if (prev != null) {
            prevEmployee = prev.getAssignedEmployeeId();
        } else {
            prevEmployee = Optional.ofNullable(routeService.getResource(updated.getRouteId()))
                    .map(r -> r.getDefaultEmployee())
                    .orElse(null);
        }
        return prevEmployee;
    }

    public boolean changesProfile(DayRouteHeader prev, DayRouteHeader updated) {
        return !Objects.equals(getPrevEmployee(prev, updated), updated.getAssignedEmployeeId());
    }

    public Map<String, Collection<VisitProfileDelta>> getDelta(DayRouteHeader prev, DayRouteHeader updated) {
        String prevEmployee = getPrevEmployee(prev, updated);

        // Equal employees, including both being null, need no deltas.
        if (Objects.equals(prevEmployee, updated.getAssignedEmployeeId())) {
            return Map.of();
        }
        Map<String, Collection<VisitProfileDelta>> deltas = getDelta(updated.getRouteId(), updated.getDate(), prevEmployee, updated.getAssignedEmployeeId());
        return deltas;
    }

    /**
     * Uses the route's visits on that single day, tentative ones included, for customers whose
     * profile is calculated, grouped by customer id. A customer can map to an empty collection
     * when none of its visits produces a delta.
     */
    public Map<String, Collection<VisitProfileDelta>> getDelta(String routeId, LocalDate date, String prevEmployee, String updatedEmployee) {
        Map<String, Collection<VisitProfileDelta>> deltas = serviceVisitService.getResourcesBySource(Route.class, routeId, date, date, TentativeFilter.include)
                .stream()
                .filter(v -> calculateProfile(v.getCustomerId()))
                .collect(Collectors.groupingBy(ServiceVisit::getCustomerId,
                        Collectors.mapping(v -> getDelta(v, prevEmployee, updatedEmployee),
                                Collectors.collectingAndThen(Collectors.flatMapping(Collection::stream, Collectors.toList()),
                                        VisitProfileDelta::removeCancelled))));
        return deltas;
    }

    /**
     * Unlike changesProfile, which only checks today through getTo(), the deltas span the full
     * window from getFrom(). The old agreement's visits count −1 and the updated agreement's
     * visits count +1.
     */
    public Collection<VisitProfileDelta> getDelta(ServiceAgreement prev, ServiceAgreement updated) {
        if (!changesProfile(prev, updated)) {
            return List.of();
        }
        Stream<VisitProfileDelta> deltaP = getDelta(prev, getFrom(), getTo(), false);
        Stream<VisitProfileDelta> deltaU = getDelta(updated, getFrom(), getTo(), true);
        return VisitProfileDelta.removeCancelled(Stream.concat(deltaP, deltaU).toList());
    }

    private Stream<VisitProfileDelta> getDelta(ServiceAgreement sa, LocalDate from, LocalDate to, boolean trueIfAdded) {
        // Only rota visits linked to this agreement id are used, tentative ones included. Each
        // rota visit is expanded into one generated service visit per day.
        List<RepeatedServiceVisit> visits = rota.getResourcesBySource(ServiceAgreement.class, sa.getId(), TentativeFilter.include)
                .stream()
                .map(RepeatedServiceVisit::createRepeatedVisit)
                .toList();

        return visits.stream()
                .map(v -> from.datesUntil(to.plusDays(1))
                .map(d -> v.getServiceVisit(d, serviceAgreementService, routeService, serviceVisitService, rotaVisitFamilyUtil, dayRouteService)))
                .flatMap(Function.identity())
                .map(v -> getDelta(v, trueIfAdded))
                .filter(Objects::nonNull);
    }

    /**
     * Maps every "delta#" key of the log to null in the update map, so that the caller's update
     * removes the key; the log itself is not changed here.
     */
    public static void cleanDeltas(ActivityLog ac, Map<String, String> propertyUpdateMap) {
        ac.getProperties().keySet().stream()
                .filter(key -> key.startsWith("delta#"))
                .forEach(key -> propertyUpdateMap.put(key, null));
    }

    public static void addDeltas(String deltaId,
            Collection<VisitProfileDelta> deltas,
            Map<String, String> propertyUpdateMap)
            throws JSONException {
        // One property per delta id, so a second call with the same id replaces the first.
        propertyUpdateMap.put("delta#" + deltaId, VisitProfileJSON.encode(deltas).toString());
    }

    /**
     * Sums the lengths of the "deltas" arrays across all "delta#" properties. For example,
     * properties holding 3 and 2 deltas give 5. A value that fails to parse counts as 0, and no
     * such property gives 0.
     */
    public static int getDeltaCount(AbstractResource ac) {
        return ac.getProperties().entrySet().stream()
                .filter(e -> e.getKey().startsWith("delta#"))
                .map(e -> e.getValue())
                .map(json -> {
                    try {
                        return new JSONObject(json).getJSONArray("deltas").length();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        return 0;
                    }
                })
                .reduce(Integer::sum)
                .orElse(0);
    }

    public static boolean dateExtentionNeeded(ActivityLog al) {
        return dateExtentionNeeded(al, PROPERTY_ID);
    }

    /**
     * Same check for a profile stored under another property.
     */
    public static boolean dateExtentionNeeded(ActivityLog al, String propertyId) {
        // True when the stored profile ends before the current getTo(), which happens once a new
        // week has begun. A value that cannot be parsed is logged and also answers true.
        try {
            String encoded = al.getProperty(propertyId);
            JSONObject json = new JSONObject(encoded);
            LocalDate to = VisitProfileJSON.getTo(json);
            return to.isBefore(getTo());
        } catch (JSONException | ParseException e) {
            log.log(Level.WARNING, "Could not check for date extension, id=" + al.getId(), e);
            return true;
        }
    }

}

/*
 * Checks how well the visits planned in a rota meet a service agreement's targets, per part of
 * day, for both duration and visit frequency. getFulfillment collects the agreement's rota visits,
 * including those of its children when it is a parent, and groups them by the time slot their
 * start falls in. It sums realised minutes per day for each slot and compares the sums with the
 * targets. It also compares the visits' frequencies with each target frequency, and returns both
 * results in one FulfillmentRota. The rota and the time-slot helper given at construction are
 * shared by all these steps.
 */
package dk.jalrolix.dispatch.fulfillment.impl;

import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.fulfillment.Fulfillment;
import dk.jalrolix.dispatch.fulfillment.FulfillmentDuration;
import dk.jalrolix.dispatch.fulfillment.FulfillmentFrequency;
import dk.jalrolix.dispatch.fulfillment.FulfillmentRota;
import dk.jalrolix.dispatch.fulfillment.FulfillmentTargetUtil;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.FulfillmentRealised;
import dk.jalrolix.dispatch.time.FulfillmentTarget;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyUtil;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class FulfillmentUtilRota extends FulfillmentUtilBase {

    /**
     * Source of the visits, looked up by the id of the service agreement that created them.
     */
    private Rota rota;
    /**
     * Maps an agreement and a start time to the part of day that contains it; used both for
     * grouping visits and for detecting slot changes.
     */
    private DayTimeIntervalUtil dayTimeIntervalUtil;

    public FulfillmentUtilRota(RouteService routeService, Rota rota,
            ServiceAgreementFamilyUtil serviceAgreementFamilyUtil, DayTimeIntervalUtil dayTimeIntervalUtil) {
        super(serviceAgreementFamilyUtil, routeService);
        this.rota = rota;
        this.dayTimeIntervalUtil = dayTimeIntervalUtil;
    }

    @Override
    public boolean fulfillmentChanged(RotaVisit prev, RotaVisit current) {
        // also true if fulfillment changed because of change in daytimeinterval
        return super.fulfillmentChanged(prev, current) || dayTimeIntervalChanged(prev, current);
    }

    /**
     * Returns false when the current visit has no agreement. Otherwise it compares the slots of
     * the previous and current start times, taken from the head of the agreement's family, so a
     * move within one slot does not count.
     */
    private boolean dayTimeIntervalChanged(RotaVisit prev, RotaVisit current) {
        return Optional.ofNullable(current.getServiceAgreement())
                .map(serviceAgreementFamilyUtil::getHeadOfFamily)
                .map(sa -> !Objects.equals(dayTimeIntervalUtil.getContainingTimeSlot(sa, prev.when().getFrom()),
                        dayTimeIntervalUtil.getContainingTimeSlot(sa, current.when().getFrom()))).orElse(false);
    }

    public FulfillmentRota getFulfillment(ServiceAgreement sa) {
        // A child agreement with zero duration has nothing to fulfil, so it yields empty duration
        // and frequency results without consulting the rota.
        if (ServiceAgreementFamilyUtil.isChild(sa) && sa.getDuration() == 0) {
            return new FulfillmentRota(Collections.emptyList(), Collections.emptyList());
        }
        Map<PartOfDay, FulfillmentTarget> target = FulfillmentTargetUtil.getFulfillmentTargets(sa, dayTimeIntervalUtil);
        Map<PartOfDay, List<RotaVisit>> visits = getRotaVisitsByDayTimeInterval(sa);
        // Each part of day that has visits gets the sum of their realised minutes per day. Parts
        // of day with only a target are absent here and become 0.0 later.
        Map<PartOfDay, Double> durationPrDay = visits.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> getDurationPrDay(visits.get(e.getKey()))));
        Collection<FulfillmentDuration> durationState = getDurationFulfillment(target, durationPrDay);
        Collection<FulfillmentFrequency> frequecyState = getFrequencyFulfillment(target, visits);
        return new FulfillmentRota(durationState, frequecyState);
    }

    private static Collection<FulfillmentFrequency> getFrequencyFulfillment(Map<PartOfDay, FulfillmentTarget> target, Map<PartOfDay, List<RotaVisit>> actual) {
        // Targets whose frequency count is zero produce no result. A target whose part of day has
        // no visits gets a null list, which the per-target overload treats as empty.
        return target.entrySet().stream().filter(e -> e.getValue().getFrequency().count() > 0).map(e -> getFrequencyFulfillment(e.getValue(), actual.get(e.getKey()))).collect(Collectors.toList());
    }

    /**
     * EveryNthDay with every() == 1 is treated the same as Daily, and so is EveryNthWeek with
     * every() == 1 and more than one visit a week, which is planned as one Daily rota visit.
     */
    private static boolean isDaily(VisitFrequency frequency) {
        return frequency.getKind() == VisitFrequency.Kind.Daily || (frequency.getKind() == VisitFrequency.Kind.EveryNthDay && frequency.every() == 1) || VisitFrequencyUtil.isPlannedDaily(frequency);
    }

    private static FulfillmentFrequency getFrequencyFulfillment(FulfillmentTarget target, List<RotaVisit> actual) {
        if (actual == null) {
            actual = new LinkedList<>();
        }
        VisitFrequency frequency = target.getFrequency();
        if (isDaily(frequency)) {
            //expect to visit every day for given day time interval
            return new FulfillmentFrequency(Fulfillment.Status.OK, target.getDayTimeInterval());
        }
        if (frequency.getKind() == VisitFrequency.Kind.EveryNthWeek) {
            // Each non-monthly visit adds 7 / daysPrVisit visits per week. For example, a target
            // with daysPrVisit 3.5 expects 2 per week, and two weekly visits with daysPrVisit 7
            // each add 1 + 1 = 2, which matches.
            double perWeekActual = actual.stream().filter(v -> v.getFrequency().getKind() != VisitFrequency.Kind.EveryNthMonth).map(v -> 7.0 / v.getFrequency().getDaysPrVisit()).mapToDouble(Double::valueOf).sum();
            double perWeekTarget = 7.0 / frequency.getDaysPrVisit();
            // The 0.01 tolerance absorbs floating-point error from the divisions. A match falls
            // through to the OK result at the end.
            boolean match = Math.abs(perWeekActual - perWeekTarget) < 0.01;
            if (!match) {
                return new FulfillmentFrequency(perWeekActual < perWeekTarget ? Fulfillment.Status.UNDER : Fulfillment.Status.OVER, target.getDayTimeInterval());
            }
        } else if (frequency.getKind() == VisitFrequency.Kind.EveryNthDay || frequency.getKind() == VisitFrequency.Kind.EveryNthMonth) {
            // A single visit of the same kind with the same interval is enough for OK; otherwise
            // the status is UNDER, never OVER.
            boolean match = actual.stream().filter(v -> v.getFrequency().getKind() == frequency.getKind()).anyMatch(v -> v.getFrequency().every() == frequency.every());
            return new FulfillmentFrequency(match ? Fulfillment.Status.OK : Fulfillment.Status.UNDER, target.getDayTimeInterval());
        }

        return new FulfillmentFrequency(Fulfillment.Status.OK, target.getDayTimeInterval());
    }

    private static int gcd(int a, int b) {
        while (b > 0) {
            int temp = b;
            b = a % b;
            a = temp;
        }
        return a;
    }

    private static int lcm(int a, int b) {
        return a * (b / gcd(a, b));
    }

    private Map<PartOfDay, List<RotaVisit>> getRotaVisitsByDayTimeInterval(ServiceAgreement sa) {
        List<ServiceAgreement> sas = new LinkedList<>();
        sas.add(sa);
        LocalDate valid;
        // For a parent, children are included and kept only if they run at least until the
        // parent's end date; a parent without an end date then keeps only agreements that have no
        // end date either. For any other agreement the cut-off is today.
        if (ServiceAgreementFamilyUtil.isParent(sa)) {
            sas.addAll(serviceAgreementFamilyUtil.getChildren(sa));
            valid = sa.getEndDate();
        } else {
            valid = LocalDate.now();
        }
        List<RotaVisit> visits = sas.stream()
                .filter(ActiveResourceUtil::isActive)
                .filter(s -> s.getEndDate() == null || valid != null && !s.getEndDate().isBefore(valid))
                .map(child -> rota.getResourcesBySource(ServiceAgreement.class, child.getId()))
                .flatMap(l -> l.stream()).filter(rv -> !rv.isDeleted()).collect(Collectors.toList());
        // Grouping always uses the given agreement's slots, so children's visits are placed in the
        // parent's parts of day.
        return visits.stream().collect(Collectors.groupingBy(rv -> (dayTimeIntervalUtil.getContainingTimeSlot(sa, rv.when().getFrom()))));
    }

    public static Collection<FulfillmentDuration> getDurationFulfillment(Map<PartOfDay, FulfillmentTarget> target, Map<PartOfDay, Double> actual) {
        // The union of keys gives a result for every part of day with a target or with visits. A
        // missing actual counts as 0.0, and a missing target is passed as null.
        Set<PartOfDay> timeIntervals = new HashSet<>();
        timeIntervals.addAll(target.keySet());
        timeIntervals.addAll(actual.keySet());
        return timeIntervals.stream().map(t -> new FulfillmentDuration(actual.getOrDefault(t, 0.0), target.get(t), t)).collect(Collectors.toList());
    }

    private double getDurationPrDay(List<RotaVisit> visits) {
        // A null list, meaning no visits in that slot, counts as zero minutes. Otherwise the base
        // class's realised fulfillment for each visit supplies its minutes per day.
        double actual = (visits == null) ? 0.0 : visits.stream().map(this::getRealisedFulfillment).map(FulfillmentRealised::getMinutesPerDay).mapToDouble(Double::doubleValue).sum();
        return actual;
    }

}

/*
 * Computes rota fulfillment for a service agreement by comparing the rota visits planned for it
 * with the targets derived from its time slots. getFulfillment collects the non-deleted visits of
 * the agreement (and, for a parent, of its children) and groups them by the agreement's slot that
 * contains each visit start. It then sums the realised minutes per day in each slot and checks
 * each frequency target against the visits in its slot. The rota, route service and slot helper
 * given at construction are shared by all instance methods. The static helpers are also used by
 * FulfillmentJSON when rebuilding stored fulfillment, and to build short text summaries.
 */
package dk.jalrolix.dispatch.fulfillment;

import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.DayGroup;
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
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Class to deal with {@link FulfillmentRota}
 */
public class FulfillmentRotaUtil {

    private RouteService routeService;
    private Rota rota;
    private ServiceAgreementFamilyUtil serviceAgreementFamilyUtil;
    private DayTimeIntervalUtil dayTimeIntervalUtil;

    public FulfillmentRotaUtil(RouteService routeService, Rota rota, ServiceAgreementFamilyUtil serviceAgreementFamilyUtil, DayTimeIntervalUtil dayTimeIntervalUtil) {
        this.routeService = routeService;
        this.rota = rota;
        this.serviceAgreementFamilyUtil = serviceAgreementFamilyUtil;
        this.dayTimeIntervalUtil = dayTimeIntervalUtil;
    }

    /**
     * @return true if visits fulfillment or time interval have changed
     */
	protected boolean fulfillmentChanged(RotaVisit prev, RotaVisit current, ServiceAgreement sa) {
		// The 0.1 minute tolerance absorbs floating-point noise: 30.0 against 30.05 minutes per
		// day counts as unchanged unless the visit also moved to another slot.
		return Math.abs(getRealisedFulfillment(prev).getMinutesPerDay() - getRealisedFulfillment(current).getMinutesPerDay()) > 0.1
				|| dayTimeIntervalChanged(prev, current, sa);
	}
	
	private boolean dayTimeIntervalChanged(RotaVisit prev, RotaVisit current, ServiceAgreement sa) {
        // With no agreement a slot change is never reported; otherwise each visit is placed in the
        // slot containing its start time, so moving a visit within one slot is not a change.
        return sa != null && !Objects.equals(
                dayTimeIntervalUtil.getContainingTimeSlot(sa, prev.when().getFrom()), 
                dayTimeIntervalUtil.getContainingTimeSlot(sa, current.when().getFrom()));
	}

    public FulfillmentRealised getRealisedFulfillment(RotaVisit rv) {
        // The number of employees the visit's route requires is passed on, so the realised minutes
        // can account for more than one employee.
        int e = RouteUtil.getNumberOfRequiredEmployees(routeService.getResource(rv.getRoute()));
        VisitFrequency freq = rv.getFrequency();
        List<DayGroup> dayGroups = null;
        // Day groups are passed only when visits are hidden on inactive route days; otherwise null
        // is passed.
        if (routeService.hideRotaVisitsOnInactiveRouteDays()) {
            Route r = routeService.getResource(rv.getRoute());
            dayGroups = r.getDayGroups();
        }
        return new FulfillmentRealised(
                rv.when().getDuration(), 
                freq, 
                RotaUtil.getWhenDeviation(rv, rv.when()), 
                e,
                dayGroups);
    }

    public FulfillmentRota getFulfillment(ServiceAgreement sa) {
        // Such a child gets empty state lists, for which FulfillmentRota.getOverallState reports
        // UNKNOWN.
        if (ServiceAgreementFamilyUtil.isChild(sa) && sa.getDuration() == 0) { 
            // children with duration 0 have no fulfillment
            return new FulfillmentRota(Collections.emptyList(), Collections.emptyList());
        }

        Map<PartOfDay, FulfillmentTarget> target = FulfillmentTargetUtil.getFulfillmentTargets(sa, dayTimeIntervalUtil);
        
        Map<PartOfDay, List<RotaVisit>> visits = getRotaVisitsByDayTimeInterval(sa);
        // Only slots that have visits appear here; targeted slots without visits get 0.0 in
        // getDurationFulfillment.
        Map<PartOfDay, Double> durationPrDay = visits.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> getDurationPrDay(visits.get(e.getKey()))));
        
        Collection<FulfillmentDuration> durationState = getDurationFulfillment(target, durationPrDay);
        Collection<FulfillmentFrequency> frequecyState = getFrequencyFulfillment(target, visits);
        
        return new FulfillmentRota(durationState, frequecyState);
    }

    /**
     * @return frequency fulfillment for each time slot that has a frequency target
     */
    private static Collection<FulfillmentFrequency> getFrequencyFulfillment(Map<PartOfDay, FulfillmentTarget> target, Map<PartOfDay, List<RotaVisit>> actual) {
        
        // A slot whose target frequency has a count of zero gets no frequency entry at all. A slot
        // with no visits is passed null, which the per-slot method treats as an empty list.
        return target.entrySet().stream()
                .filter(e -> e.getValue().getFrequency().count() > 0)
                .map(e -> getFrequencyFulfillment(e.getValue(), actual.get(e.getKey())))
                .collect(Collectors.toList());
    }
    
    /**
     * EveryNthDay with every() == 1 is treated as daily too, and so is EveryNthWeek with
     * every() == 1 and more than one visit a week, which is planned as one Daily rota visit.
     */
    private static boolean isDaily(VisitFrequency frequency) {
        return frequency.getKind() == VisitFrequency.Kind.Daily
                || (frequency.getKind() == VisitFrequency.Kind.EveryNthDay
                        && frequency.every() == 1)
                || VisitFrequencyUtil.isPlannedDaily(frequency);
    }

    private static FulfillmentFrequency getFrequencyFulfillment(FulfillmentTarget target, List<RotaVisit> actual) {
        if (actual == null) {
            actual = new LinkedList<>();
        }
        boolean match;
        VisitFrequency frequency = target.getFrequency();
        if (isDaily(frequency)) {
            // Daily targets (or a daily interval, or several visits every week) are always fulfilled
            return new FulfillmentFrequency(Fulfillment.Status.OK, target.getDayTimeInterval());
        } else if (frequency.getKind() == VisitFrequency.Kind.EveryNthWeek) {
            // Compare the number of visits per week, ignoring monthly visits
            double perWeekActual = actual.stream()
                    .filter(v -> v.getFrequency().getKind() != VisitFrequency.Kind.EveryNthMonth)
                    .map(v -> 7 / v.getFrequency().getDaysPrVisit())
                    .mapToDouble(Double::valueOf)
                    .sum();            
            // Each non-monthly visit adds 7 / getDaysPrVisit visits per week, and the target is
            // computed the same way. For example, a target with getDaysPrVisit 3.5 gives 2.0 per
            // week, which two visits with getDaysPrVisit 7 (1.0 each) match.
            double perWeekTarget = 7 / frequency.getDaysPrVisit();
            // A difference under 0.01 counts as a match and falls through to the OK return at the
            // end; otherwise fewer visits per week give UNDER and more give OVER.
            match = Math.abs(perWeekActual - perWeekTarget) < 0.01; // Match precision
            if (!match) {
                return new FulfillmentFrequency(perWeekActual < perWeekTarget ? Fulfillment.Status.UNDER : Fulfillment.Status.OVER, target.getDayTimeInterval());
            } 
        } else if (frequency.getKind() == VisitFrequency.Kind.EveryNthDay || frequency.getKind() == VisitFrequency.Kind.EveryNthMonth) {
            // Requires a visit with the same kind and interval as the target
            match = actual.stream()
                .filter(v -> v.getFrequency().getKind() == frequency.getKind()) 
                .anyMatch(v -> v.getFrequency().every() == frequency.every());            
            // This branch reports only OK or UNDER, so extra visits never give OVER. A visit must
            // share both the kind and every() of the target, so an every-3-days visit does not
            // satisfy an every-2-days target.
            return new FulfillmentFrequency(match ? Fulfillment.Status.OK : Fulfillment.Status.UNDER, target.getDayTimeInterval());
        }
        // Reached by a matching weekly target and by any other frequency kind, both of which count
        // as fulfilled.
        return new FulfillmentFrequency(Fulfillment.Status.OK, target.getDayTimeInterval());
    }
    
    private static int gcd(int x, int y) {
        int a = x;
        int b = y;
        while (true) {
            if (b > 0) {
                int temp = b;
                b = a % b; // % is remainder
                a = temp;
            } else {
                return a;
            }
        }
    }
    
    private static int lcm(int a, int b) {
        return a * (b / gcd(a, b));
    }

    private Map<PartOfDay, List<RotaVisit>> getRotaVisitsByDayTimeInterval(ServiceAgreement sa) {
        List<ServiceAgreement> sas = new LinkedList<>();
        sas.add(sa);
        
        LocalDate valid;
        // A parent also counts its children's visits and measures validity against its own end
        // date; any other agreement measures against today.
        if (ServiceAgreementFamilyUtil.isParent(sa)) {
            sas.addAll(serviceAgreementFamilyUtil.getChildren(sa));
            valid = sa.getEndDate();
        } else {
            valid = LocalDate.now();
        }
        // Agreements must be active and either open-ended or ending no earlier than the validity
        // date; when a parent has no end date, valid is null and every agreement with an end date
        // is left out.
        List<RotaVisit> visits = sas.stream()
                .filter(s -> ActiveResourceUtil.isActive(s))
                .filter(s -> s.getEndDate() == null || (valid != null && !s.getEndDate().isBefore(valid)))
                .map(child -> rota.getResourcesBySource(ServiceAgreement.class, child.getId())) 
                .flatMap(l -> l.stream())
                .filter(rv -> !rv.isDeleted())
                .collect(Collectors.toList());
        
        // Children's visits are grouped by the slots of the agreement passed in, not by their own
        // slots, so all counts land in the parent's slots.
        return visits.stream().collect(Collectors.groupingBy(rv -> dayTimeIntervalUtil.getContainingTimeSlot(sa, rv.when().getFrom())));
    }
    
    /* Must be visible for FullfillmentJSON */
    public static Collection<FulfillmentDuration> getDurationFulfillment(Map<PartOfDay, FulfillmentTarget> target, Map<PartOfDay, Double> actual) {
        // Using the union gives an entry for every targeted slot (actual 0.0 when it has no
        // visits) and for every slot with visits; a slot without a target gets a null target.
        Set<PartOfDay> timeIntervals = new HashSet<>();
        timeIntervals.addAll(target.keySet());
        timeIntervals.addAll(actual.keySet());
        return timeIntervals.stream()
                .map(t -> new FulfillmentDuration(actual.getOrDefault(t, 0.0), target.get(t), t))
                .collect(Collectors.toList());
    }



    private double getDurationPrDay(List<RotaVisit> visits) {
        // A null list, as for a slot without visits, counts as 0 minutes.
        double actual = visits == null ? 0 : visits.stream()
                .map(this::getRealisedFulfillment)
                .map(FulfillmentRealised::getMinutesPerDay)
                .mapToDouble(Double::doubleValue)
                .sum();
        return actual;
    }

    /* User friendly string representation */
    public static String getDescription(FulfillmentRota fulfillment, DayTimeIntervalUtil dayTimeIntervalUtil) {
        return FulfillmentRotaUtil.getDurationFulfillmentString(fulfillment.getDurationState(), dayTimeIntervalUtil);
    }
    
    /* User friendly representation */
    public static String getDurationFulfillmentString(Collection<FulfillmentDuration> durations, DayTimeIntervalUtil dayTimeIntervalUtil) {
        // Entries are ordered by the slot helper's comparison, and those whose actual plus target
        // is zero are left out. An entry with abbreviation X, actual 45 and target 60 renders as
        // "X: 45/60", or as "45/60" when the abbreviation is empty, and entries are joined with ",
        // ".
        String s = durations.stream().sorted(
                        (e1, e2) -> dayTimeIntervalUtil.compareTo(e1.getDayTimeInterval(), e2.getDayTimeInterval()))
                    .filter(e -> e.getActual() + e.getTarget() > 0)
                    .map(e -> {
                        String n = dayTimeIntervalUtil.getAbbrevation(e.getDayTimeInterval());
                        if (!n.isEmpty()) {
                            n = n + ": ";
                        }
                        return n + String.format("%d/%d", e.getActual(), e.getTarget());
                    }).collect(Collectors.joining(", "));
        return s;
    }
}

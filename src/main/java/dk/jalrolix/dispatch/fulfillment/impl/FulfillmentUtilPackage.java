/*
 * Measures how well a service agreement's visit minutes meet the target set by its visit
 * frequency, and returns the figures as a FulfillmentCalendar. getFulfillment fetches visits
 * through getVisits, which reads the route calendar and, for a parent agreement, gathers the
 * visits of each child. It sums the durations of live visits over a past window and a future
 * window and compares them with getTarget. It also picks a date until which the result holds. The
 * two fulfillmentChanged overloads decide whether an edited visit affects fulfillment; the
 * collaborators are set once in the constructor.
 */
package dk.jalrolix.dispatch.fulfillment.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.fulfillment.FulfillmentCalendar;
import dk.jalrolix.dispatch.fulfillment.FulfillmentType;
import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class FulfillmentUtilPackage {
    /**
     * Default horizon in days for agreements without an end date; it is also the offset subtracted
     * from late visits when choosing validUntil.
     */
    public static final int DAYSAHEAD = 31;
    private final ResourceByDateProvider<ServiceVisit> routeCalendar;
    private final ServiceAgreementFamilyUtil util;
    private final FulfillmentUtilRota fulfillmentUtility;

    /**
     * An agreement with no end date yields today plus 31 days.
     */
    public static LocalDate getEndOrLookaheadDate(ServiceAgreement sa) {
        return Optional.ofNullable(sa.getEndDate()).orElse(LocalDate.now().plusDays(DAYSAHEAD));
    }

    public FulfillmentUtilPackage(ResourceByDateProvider<ServiceVisit> routeCalendar,
                                  ServiceAgreementFamilyUtil util,
                                  FulfillmentUtilRota fulfillmentUtility) {
        this.routeCalendar = routeCalendar;
        this.util = util;
        this.fulfillmentUtility = fulfillmentUtility;
    }

    /**
     * Does this ServiceVisit change affect the fulfillment of a sum calendar agreement?
     */
    public boolean fulfillmentChanged(ServiceVisit prev, ServiceVisit current) {
        // Only a change in duration, date or life-cycle state counts; any other edit returns false
        // without looking up the agreement.
        boolean changed = prev.when().getDuration() != current.when().getDuration()
                || !prev.getDate().equals(current.getDate())
                || VisitLifeCycleState.changedState(prev, current);
        if (changed) {
            ServiceAgreement sa = current.getServiceAgreement();
            // A child agreement is judged by its parent's fulfillment type, so a child counts as
            // affected only when its parent is a sum-calendar agreement.
            if (ServiceAgreementFamilyUtil.isChild(sa)) {
                sa = util.getParent(sa);
            }
            return FulfillmentType.isSumCalendar(sa);
        }
        return false;
    }

    public boolean fulfillmentChanged(RotaVisit prev, RotaVisit current) {
        // Differences in realised minutes per day of 0.1 or less are ignored; a moved anchor date
        // always counts as a change.
        return Math.abs(fulfillmentUtility.getRealisedFulfillment(prev).getMinutesPerDay() -
                        fulfillmentUtility.getRealisedFulfillment(current).getMinutesPerDay()) > 0.1
                || !prev.getAnchorDate().equals(current.getAnchorDate());
    }

    /**
     * For a parent agreement, each child's visits from that child's start date up to until are
     * concatenated and deleted ones are dropped. Otherwise the agreement's own visits are returned
     * unfiltered. Tentative visits are included in both cases.
     */
    protected List<ServiceVisit> getVisits(ServiceAgreement sa, LocalDate until) {
        List<ServiceVisit> visits;
        if (ServiceAgreementFamilyUtil.isParent(sa)) {
            List<ServiceAgreement> children = util.getChildren(sa);

            visits = children.stream()
                    .map(child -> routeCalendar.
                            getResourcesBySource(ServiceAgreement.class,
                                    child.getId(), child.getStartDate(), until,
                                    TentativeFilter.include))
                    .flatMap(l -> l.stream())
                    .filter(rv -> !rv.isDeleted())
                    .collect(Collectors.toList());
        }
        else {
            visits = routeCalendar.getResourcesBySource(ServiceAgreement.class, sa.getId(),
                            sa.getStartDate(), until, TentativeFilter.include);
        }
        return visits;
    }

    public FulfillmentCalendar getFulfillment(ServiceAgreement sa) {
        // visits are fetched 14 days beyond the end or lookahead date
        LocalDate lookAhead = getEndOrLookaheadDate(sa).plusDays(14);
        LocalDate from = sa.getStartDate();
        LocalDate today = LocalDate.now();
        LocalDate to = getEndOrLookaheadDate(sa);
        // An undefined frequency sets futureTarget to 0 below instead of computing it.
        boolean noFutureTarget = sa.getVisitFrequency().getKind() == VisitFrequency.Kind.Undefined;

        List<ServiceVisit> visits = getVisits(sa, lookAhead);

        // Earliest visit date strictly after today among the fetched visits, which for a
        // non-parent agreement may include deleted or cancelled ones.
        Optional<LocalDate> nextPlanned = visits.stream().map(ResourceByDate::getDate)
                .filter(v -> v.isAfter(today)).sorted().findFirst();

        LocalDate end = sa.getEndDate();
        LocalDate validUntil;

        //Is service agreement ended?
        if (end != null && end.isBefore(nextPlanned.orElse(lookAhead))) {
            // The agreement ends before the next planned visit, or before the extended lookahead
            // when no visit is planned, so the result never expires.
            validUntil = LocalDate.MAX;
        }
        //Are there any visits after default lookahead
        else {
            // Visits beyond the end or lookahead date are shifted back 31 days and kept if still
            // after today and before the next planned visit; the earliest is used. With no end
            // date, a visit at today+40 gives today+9. With none kept, the next planned visit is
            // used, else today plus 14 days.
            validUntil = visits.stream().map(ResourceByDate::getDate)
                    .filter(d -> d.isAfter(to))
                    .map(d -> d.minusDays(DAYSAHEAD))
                    //Any visits after relative ahead?
                    .filter(d -> d.isAfter(today) && nextPlanned.map(d::isBefore).orElse(true))
                    .sorted().findFirst()
                    .orElse(nextPlanned.orElse(today.plusDays(14)));
        }
        // Completed minutes run from the agreement start to today, planned minutes from tomorrow
        // to the end or lookahead date.
        int completed = getActual(sa, from, today, visits);
        int planned = getActual(sa, today.plusDays(1), to, visits);
        int pastTarget = getTarget(sa, from, today);
        int futureTarget = noFutureTarget ? 0 : getTarget(sa, today, to);

        FulfillmentCalendar f = new FulfillmentCalendar(validUntil, completed, planned, pastTarget, futureTarget);
        return f;
    }

    /**
     * Target minutes are the visit duration times the expected visit count, using integer division
     * on the day count. Weekly kinds divide by 7·every, monthly kinds by 30·every, and other kinds
     * by every. For example, 30 days every 2nd week gives 30/14 = 2 visits, so a 60-minute visit
     * yields 120.
     */
    private int getTarget(ServiceAgreement sa, LocalDate from, LocalDate to) {
        int visitDuration = sa.getDuration();
        int period = (int) ChronoUnit.DAYS.between(from, to);
        VisitFrequency freq = sa.getVisitFrequency();
        int visitCount;
        if (period >= 0) {
            switch (freq.getKind()) {
                case EveryNthWeek:
                    visitCount = period / (freq.every() * 7);
                    break;
                case EveryNthMonth:
                    visitCount = period / (freq.every() * 30);
                    break;
                case Undefined:
                    visitCount = freq.count();
                    break;
                default:
                    visitCount = period / freq.every();
            }
        }
        else {
            // When to precedes from, periodic kinds get zero visits, while an undefined frequency
            // still yields its fixed count.
            if (freq.getKind() == VisitFrequency.Kind.Undefined) {
                visitCount = freq.count();
            }
            else {
                visitCount = 0;
            }
        }
        return visitDuration * visitCount;
    }

    private int getVisitMinutesOfServiceAgreement(ServiceAgreement sa, LocalDate from, LocalDate to, List<ServiceVisit> visits) {
        // Sums the durations of visits that are neither deleted nor cancelled and whose date
        // TimeUtility places in the interval; no match yields 0.
        int actual = visits.stream().filter(v -> !v.isDeleted())
                .filter(v -> !VisitLifeCycleState.isCancelled(v))
                .filter(v -> TimeUtility.isDateInInterval(v.getDate(), from, to))
                .map(v -> v.when().getDuration())
                .reduce(Integer::sum).orElse(0);
        return actual;
    }

    private int getActual(ServiceAgreement sa, LocalDate from, LocalDate to, List<ServiceVisit> visits) {
        int actual = getVisitMinutesOfServiceAgreement(sa, from, to, visits);
        return actual;
    }

    /**
     * Serialises the calendar through FulfillmentJSON and returns its string form.
     */
    public static String encode(FulfillmentCalendar f) {
        return FulfillmentJSON.encode(f).toString();
    }


}

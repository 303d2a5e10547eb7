/*
 * Computes the calendar-style fulfillment of a service agreement: the visit minutes done so far
 * and planned ahead, compared with target minutes derived from the agreement's visit frequency and
 * duration. getFulfillment collects the visits of the agreement, or of all its children when it is
 * a parent, then splits both actual and target at today and works out the date until which the
 * result stays valid. It also tells the event rule whether a changed service visit or rota visit
 * can affect fulfillment.
 */
package dk.jalrolix.dispatch.fulfillment;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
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

import org.json.JSONException;

public class FulfillmentCalendarUtil {

	/**
	 * Days looked ahead when an agreement has no end date, and the distance before a visit past
	 * the end or lookahead date at which a result expires.
	 */
	public final static int DAYSAHEAD = 31;
	private final ResourceByDateProvider<ServiceVisit> routeCalendar;
	private final ServiceAgreementFamilyUtil util;
	private final FulfillmentRotaUtil fulfillmentUtility;

	static {
		ServiceAgreementFamilyUtil.addParentPropertyToCopy("fullfillment");
	}
	
	/**
	 * With no end date, the period runs to today plus 31 days, so open agreements are measured
	 * over a moving window.
	 */
	public static LocalDate getEndOrLookaheadDate(ServiceAgreement sa) {
		return Optional.ofNullable(sa.getEndDate())
				.orElse(LocalDate.now().plusDays(DAYSAHEAD));
	}

	public FulfillmentCalendarUtil(ResourceByDateProvider<ServiceVisit> routeCalendar, ServiceAgreementFamilyUtil util, FulfillmentRotaUtil fulfillmentUtility) {
		this.routeCalendar = routeCalendar;
		this.util = util;
		this.fulfillmentUtility = fulfillmentUtility;
	}

	public boolean fulfillmentChanged(ServiceVisit prev, ServiceVisit current) {
		// A visit counts as changed when its duration, its date or its life cycle state differs;
		// the agreement type is checked only afterwards.
		boolean changed = prev.when().getDuration()!=current.when().getDuration() ||
				!prev.getDate().equals(current.getDate()) ||
				VisitLifeCycleState.changedState(prev, current);
		if (changed) {
			ServiceAgreement sa = current.getServiceAgreement();
			// Child agreements take their type from the parent, since the family head decides
			// whether SumCalendar applies.
			if (ServiceAgreementFamilyUtil.isChild(sa)) {
				sa = this.util.getParent(sa);
			}
			return FulfillmentType.isSumCalendar(sa);
		} else {
			return false;
		}
	}

	protected boolean fulfillmentChanged(RotaVisit prev, RotaVisit current) {		
		// Minute rates within 0.1 per day are treated as equal, e.g. 30.00 against 30.05 is no
		// change, while a moved anchor date always is.
		return 	Math.abs(fulfillmentUtility.getRealisedFulfillment(prev).getMinutesPerDay() - fulfillmentUtility.getRealisedFulfillment(current).getMinutesPerDay()) > 0.1 ||	
				!prev.getAnchorDate().equals(current.getAnchorDate());
	}

	protected List<ServiceVisit> getVisits(ServiceAgreement sa, LocalDate until) {
		List<ServiceVisit> visits;
		// For a parent, each child's visits are fetched from that child's own start date and
		// deleted ones dropped; a non-parent's list is used as returned, since deleted visits are
		// also filtered out when minutes are summed.
		if (ServiceAgreementFamilyUtil.isParent(sa)) {
			List<ServiceAgreement> children = util.getChildren(sa);
			visits = 
					children.stream()
					.map(child -> routeCalendar.getResourcesBySource(ServiceAgreement.class, child.getId(), child.getStartDate(), until, TentativeFilter.include))
					.flatMap(l -> l.stream())
					.filter(rv -> !rv.isDeleted())
					.collect(Collectors.toList());
		} else {
			visits = routeCalendar.getResourcesBySource(ServiceAgreement.class, sa.getId(), sa.getStartDate(), until, TentativeFilter.include);
		}

		return visits;
	}


	

	public FulfillmentCalendar getFulfillment(ServiceAgreement sa) {		
		// Visits are fetched 14 days beyond the period end so that visits just past it can set the
		// expiry date below.
		LocalDate lookAhead = getEndOrLookaheadDate(sa).plusDays(14);
		LocalDate from = sa.getStartDate();
		LocalDate today = LocalDate.now();
		LocalDate to = getEndOrLookaheadDate(sa);
		// With an Undefined frequency only a fixed visit count is targeted, so no future target is
		// added.
		boolean noFutureTarget = sa.getVisitFrequency().getKind()==VisitFrequency.Kind.Undefined;

		List<ServiceVisit> visits = getVisits(sa, lookAhead);

		/*
		 * Find the first future visit
		 */

		Optional<LocalDate> nextPlanned = visits.stream().map(ResourceByDate::getDate).filter(v -> v.isAfter(today)).sorted().findFirst();

		/* Valid until the earliest date DAYSAHEAD days before a visit beyond the end
		 * or lookahead date, if it lies after today and before the next planned visit;
		 * otherwise until the next planned visit, or 14 days from today
		 */

		LocalDate end = sa.getEndDate();
		LocalDate validUntil;
		// When the agreement ends before the next planned visit, or before the lookahead date if
		// none is planned, the result never expires.
		if (end!=null && end.isBefore(nextPlanned.orElse(lookAhead))) {
			validUntil = LocalDate.MAX;
		} else {
			validUntil = visits.stream().map(ResourceByDate::getDate)
					.filter(d -> d.isAfter(to)).map(d -> d.minusDays(DAYSAHEAD))
					.filter(d -> d.isAfter(today) && nextPlanned.map(d::isBefore).orElse(true))
					.sorted().findFirst().orElse(nextPlanned.orElse(today.plusDays(14)));
		}

		// Completed covers start to today and planned covers tomorrow to the period end, so
		// today's visits count as completed.
		int completed = getActual(sa, from, today, visits);
		int planned = getActual(sa, today.plusDays(1), to, visits);
		// The past target stops at the period end if that is already behind today, and the future
		// target starts at the agreement start if that lies ahead, so neither range reaches
		// outside the agreement period.
		int pastTarget = getTarget(sa, from, to.isBefore(today) ? to : today);
		int futureTarget = noFutureTarget?0:getTarget(sa, from.isAfter(today) ? from : today, to);
		FulfillmentCalendar f = new FulfillmentCalendar(validUntil, completed, planned, pastTarget, futureTarget);
		return f;
	}

	/**
	 * Gives target minutes as visit duration times visit count over the days from 'from' to 'to'.
	 * Example: every 2nd week over 30 days gives 30/14 = 2 visits, and a 60-minute duration gives
	 * 120 minutes. Integer division drops partial intervals.
	 */
	private int getTarget(ServiceAgreement sa, LocalDate from, LocalDate to) {
		int visitDuration = sa.getDuration();
		int period = (int) ChronoUnit.DAYS.between(from, to);
		VisitFrequency freq = sa.getVisitFrequency();
		int visitCount;
		if (period>=0) {
			switch (freq.getKind()) {
			case EveryNthWeek: visitCount = period /  (freq.every()*7);  break;
			case EveryNthMonth: visitCount =period / (freq.every()*30);  break;
			// Undefined frequencies use a fixed count whatever the period length, even for an
			// empty or reversed range.
			case Undefined: visitCount = freq.count();  break;
			default: 
				visitCount = period / freq.every();	break;
			}
		} else if (freq.getKind()==VisitFrequency.Kind.Undefined) {
			visitCount = freq.count();
		} else {
			// A reversed range, such as a start date after today, yields no target for other
			// kinds.
			visitCount = 0;
		}
		return visitDuration * visitCount;
	}

	private int getVisitMinutesOfServiceAgreement(ServiceAgreement sa, LocalDate from, LocalDate to, List<ServiceVisit> visits) {
		// Deleted and cancelled visits add nothing; with no matching visits the sum is 0.
		int actual = visits.stream()
				.filter(v -> !v.isDeleted())
				.filter(v -> !VisitLifeCycleState.isCancelled(v))
				.filter(v -> TimeUtility.isDateInInterval(v.getDate(), from, to))				
				.map(v -> v.when().getDuration()).reduce(Integer::sum).orElse(0);
		return actual;
	}

	private int getActual(ServiceAgreement sa, LocalDate from, LocalDate to, List<ServiceVisit> visits) {
		int actual = getVisitMinutesOfServiceAgreement(sa, from, to, visits);
		return actual;
	}

	/*
	 * JSON utilities
	 * -----------------------------------------------------------------------
	 */
	
	public static String encode(FulfillmentCalendar f) {
		try {
			return FulfillmentJSON.encode(f).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// Callers get null instead of an exception when the JSON cannot be built.
			return null;
		}
	}
}

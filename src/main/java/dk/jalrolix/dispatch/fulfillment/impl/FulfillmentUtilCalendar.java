package dk.jalrolix.dispatch.fulfillment.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.fulfillment.FulfillmentCalendar;
import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class FulfillmentUtilCalendar extends FulfillmentUtilBase {

	// How many days to look at
	public static final int DAYSAHEAD = 31;

	/**
	 * Used to get validUntil and to calculate due date.
	 * 
	 * @param sa Service agreement
	 * @return Either the service agreement end date or lookahead date
	 */
	public static LocalDate getEndOrLookaheadDate(ServiceAgreement sa) {
		// With no end date the window runs 31 days from today, e.g. today plus 31.
		return Optional.ofNullable(sa.getEndDate()).orElse(LocalDate.now().plusDays(DAYSAHEAD));
	}

	private final ResourceByDateProvider<ServiceVisit> routeCalendar;

	public FulfillmentUtilCalendar(ResourceByDateProvider<ServiceVisit> routeCalendar, ServiceAgreementFamilyUtil util,
			RouteService routeService) {
		super(util, routeService);
		this.routeCalendar = routeCalendar;
	}

	public boolean fulfillmentChanged(ServiceVisit prev, ServiceVisit current) {
		// Duration, date or life-cycle state changes alter the sums; time-of-day moves alone do
		// not.
		boolean changed = (prev.when().getDuration() != current.when().getDuration())
				|| !prev.getDate().equals(current.getDate()) || VisitLifeCycleState.changedState(prev, current);
		return changed;
	}

	protected List<ServiceVisit> getVisits(ServiceAgreement sa, LocalDate until) {
		List<ServiceVisit> visits;
		// A parent agreement's visits are the union of its children's, each read from the child's
		// own start date. Deleted visits are dropped here, while the single-agreement branch
		// relies on later filtering.
		if (ServiceAgreementFamilyUtil.isParent(sa)) {
			List<ServiceAgreement> children = serviceAgreementFamilyUtil.getChildren(sa);
			visits = children.stream()
					.map(child -> routeCalendar.getResourcesBySource(ServiceAgreement.class, child.getId(),
							child.getStartDate(), until, TentativeFilter.include))
					.flatMap(l -> l.stream()).filter(rv -> !rv.isDeleted())
					.collect(Collectors.toList());
		} else {
			visits = routeCalendar.getResourcesBySource(ServiceAgreement.class, sa.getId(), sa.getStartDate(), until,
					TentativeFilter.include);
		}
		return visits;
	}

	public FulfillmentCalendar getFulfillment(ServiceAgreement sa) {
		// Fetches 14 days past the window so visits just beyond it can bound validUntil.
		final LocalDate lookAhead = getEndOrLookaheadDate(sa).plusDays(14);
		final LocalDate from = sa.getStartDate();
		final LocalDate today = LocalDate.now();
		final LocalDate to = getEndOrLookaheadDate(sa);
		boolean noFutureTarget = sa.getVisitFrequency().getKind() == VisitFrequency.Kind.Undefined;

		List<ServiceVisit> visits = getVisits(sa, lookAhead);

		/**
		 * In case: from past to future -> | i | => deadline = start date deadline =
		 * minimum of next visit and "start date" + LOOK_AHEAD
		 * 
		 * No-end + Visit + now + LOOK_AHEAD, everything OK + Visit + Delete visit,
		 * still OK (i.e. planned greater then target) No-End + Visit + 2 * LOOK_AHEAD,
		 * not OK
		 * 
		 * => next planned visit and - LOOK_AUHEAD
		 */

		Optional<LocalDate> nextPlanned = visits.stream().map(ResourceByDate::getDate).filter(v -> v.isAfter(today))
				.sorted().findFirst();

		LocalDate validUntil;

		LocalDate end = sa.getEndDate();
		// When the agreement ends before the next planned visit (or before lookAhead if none),
		// nothing later can change the figures, so the result never expires.
		if (end != null && end.isBefore(nextPlanned.orElse(lookAhead))) {
			// we have end date before next visit, or of no next visit => forever valid
			validUntil = LocalDate.MAX;
		} else {

			// Pick first date given as next planned but LOOKAHEAD before a real past
			// target date.
			validUntil = visits.stream().map(ResourceByDate::getDate)
					// skip future if before look ahead is before or after next planned date
					.filter(d -> d.isAfter(to))
					// valid until minus look ahead
					.map(d -> d.minusDays(DAYSAHEAD))
					// filter out past
					.filter(d -> d.isAfter(today) && nextPlanned.map(d::isBefore).orElse(true)).sorted()
					.findFirst()
					// No "double" future date => take next visit or just 14
					.orElse(nextPlanned.orElse(today.plusDays(14)));
		}

		// Today belongs to the completed range; planned starts the day after.
		int completed = getActual(sa, from, today, visits);
		int planned = getActual(sa, today.plusDays(1), to, visits);

		int pastTarget = getTarget(sa, from, to.isBefore(today) ? to : today);

		// An Undefined frequency has no recurring future target, so only the past target counts
		// its fixed visit count.
		int futureTarget = noFutureTarget ? 0 : getTarget(sa, from.isAfter(today) ? from : today, to);

		FulfillmentCalendar f = new FulfillmentCalendar(validUntil, completed, planned, pastTarget, futureTarget);
		return f;
	}

	private int getTarget(ServiceAgreement sa, LocalDate from, LocalDate to) {
		int visitDuration = sa.getDuration();
		// Visits are whole days between the dates divided by the interval, times the visit
		// duration. For example, 28 days at every second week gives 28 / 14 = 2 visits; at 30
		// minutes each that is 60. Months are taken as 30 days.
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
		} else {
			// A reversed range yields 0, except Undefined, which still returns its fixed count.
			if (freq.getKind() == VisitFrequency.Kind.Undefined) {
				visitCount = freq.count();
			} else {
				visitCount = 0;
			}
		}

		return visitDuration * visitCount;
	}

	private int getVisitMinutesOfServiceAgreement(ServiceAgreement sa, LocalDate from, LocalDate to,
			List<ServiceVisit> visits) {
		// Deleted and cancelled visits never count toward the minutes.
		int actual = visits.stream().filter(v -> !v.isDeleted()).filter(v -> !VisitLifeCycleState.isCancelled(v))
				.filter(v -> TimeUtility.isDateInInterval(v.getDate(), from, to)).map(v -> v.when().getDuration())
				.reduce(Integer::sum).orElse(0);
		return actual;
	}

	private int getActual(ServiceAgreement sa, LocalDate from, LocalDate to, List<ServiceVisit> visits) {
		int actual = getVisitMinutesOfServiceAgreement(sa, from, to, visits);
		return actual;
	}

	public static String encode(FulfillmentCalendar f) {
		return FulfillmentJSON.encode(f).toString();
	}

}

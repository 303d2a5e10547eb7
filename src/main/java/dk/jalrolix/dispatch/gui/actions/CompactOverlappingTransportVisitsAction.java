package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.dayroute.MyVisitActionController;
import dk.jalrolix.dispatch.gui.dayroute.painters.VisitOverlapUtil;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisit;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.transport.TransportRelationUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JComponent;

/**
 * Look for other transport related visits and try to compact the visit times,
 * ie. try eliminate overlap. Requires that other transport related visits
 * overlap.
 *
 */
public class CompactOverlappingTransportVisitsAction extends AbstractAction<ServiceVisit> {

	public static final String ID = "compactOverlappingTransport";

	public CompactOverlappingTransportVisitsAction(ServiceManager sm) {
		super(ID, sm);
	}

	@Override
	public void performAction(ServiceVisit v, JComponent component, LocalDate day) {

		Route route = sm.getRouteService().getResource(v.getRouteId());

		RouteCalendar rota = sm.getCalendarService().getRouteCalendar(RotaCalendar.getRotaCalendarId());
		// Rota visits of this route on the given day, tentative ones included, without deleted
		// visits or family children, and only those with a transport relation. They are sorted by
		// time so overlap groups and neighbours follow the day's order.
		List<DisplayedVisit> visits = (rota.getResourcesBySource(Route.class, v.getRouteId(), day, day, TentativeFilter.include)).stream()//
				.filter(rv -> !rv.isDeleted())//
				.filter(rv -> !RotaVisitFamilyUtil.isChild(rv)) //
				.filter(TransportRelationUtil::hasTransportRelation)//
				.sorted((a, b) -> a.when().compareTo(b.when()))//
				.map(DisplayedVisit::new)//
				.collect(Collectors.toList());

		// CALC overlap
		VisitOverlapUtil.calculateOverlap(visits, true);

		// If the clicked visit was filtered out above, nothing is moved or committed.
		Optional<DisplayedVisit> me = visits.stream().filter(dv -> Objects.equals(v.getId(), dv.getVisit().getId())).findFirst();

		if (me.isPresent()) {

			DisplayedVisit anchor = me.get();

			// Only visits in the same overlap group as the clicked visit are realigned.
			visits = visits.stream().filter(dv -> dv.getOverlapGroup() == anchor.getOverlapGroup()).collect(Collectors.toList());

			TransportMode transportMode = RouteUtil.getTransportMode(route);

			alignVisits(anchor, visits, transportMode);
			MyVisitActionController controller = new MyVisitActionController(sm);
			// Commits the new start times of every visit in the group, the anchor included.
			controller.commitMovedVisits(visits, false, WorkMode.Rota);
		}
	}

	private int best;
	private List<DisplayedVisit> bestVisits;

	/**
	 * Find best permutation in order to compact the list of visits . Done by
	 * testing all permutations and finding the one which
	 * minimizes the number of minutes required.
	 *
	 * @param anchor
	 * @param visits
	 * @param transportMode
	 * @param scoreFunction
	 * @return
	 */
	private List<DisplayedVisit> findBest(DisplayedVisit anchor, List<DisplayedVisit> visits, TransportMode transportMode,
			Function<List<DisplayedVisit>, Integer> scoreFunction) {
		// The current span is the baseline, so a permutation must score strictly lower to be kept.
		// bestVisits stays null if none does.
		best = getTotalTime(visits);

		Permutations.of(visits).forEach(p -> {
			List<DisplayedVisit> permutation = p.collect(Collectors.toList());

			// We need to actually align this permutation regarding those
			// "sticky" visit relations: we need to find transport time between
			// visits and see what is the total minutes spent.
			alignVisits(anchor, permutation, transportMode);
			int score = scoreFunction.apply(permutation);

			if (score < best) {
				best = score;
				bestVisits = permutation;
			}
		});
		return bestVisits;
	}

	/**
	 * Span in minutes from the start of the earliest-starting visit to the end of the
	 * latest-starting one. For example 600-630 and 650-700 give 100. Throws on an empty list.
	 */
	public int getTotalTime(List<DisplayedVisit> visits) {
		visits = visits.stream().sorted((a, b) -> a.getWhen().compareTo(b.getWhen())).collect(Collectors.toList());
		return visits.get(visits.size() - 1).getWhen().getTo() - visits.get(0).getWhen().getFrom();
	}

	/**
	 * Rebuilds start times around the anchor, which keeps its own time and must be in visits.
	 * transportTime.get(i) is the travel time from visit i to visit i+1.
	 */
	public void alignVisits(DisplayedVisit anchor, List<DisplayedVisit> visits, TransportMode transportMode) {
		List<Integer> transportTime = new LinkedList<>();
		visits.stream().reduce((a, b) -> {
			GeoDistance d = sm.getGeoDistanceService().requestDistance(a.getGeoLocation().getId(), b.getGeoLocation().getId(), transportMode);
			// The cast applies to the duration before the division, so seconds are truncated to
			// whole minutes: 119 seconds gives 1.
			transportTime.add((int) d.getDuration(transportMode) / 60); // sec to minutes
			return b;
		});
		// The trailing 0 makes the list as long as visits, so transportTime.get(i) is valid for
		// every index.
		transportTime.add(0); // for last item

		int k = visits.indexOf(anchor);

		int from = anchor.getWhen().getFrom();

		// Visits before the anchor are placed backwards. With travel 10 and duration 30 before an
		// anchor at 600, the earlier visit starts at 560. With zero travel it only moves back by
		// the travel time, 0, so it shares the next visit's start.
		for (int i = k - 1; i >= 0; i--) {
			DisplayedVisit dv = visits.get(i);
			from -= transportTime.get(i);
			if (transportTime.get(i) > 0) {
				from -= dv.getWhen().getDuration();
			} else {
				from += 0;
			}
			dv.setFrom(from);
		}

		from = anchor.getWhen().getTo();

		// Visits after the anchor follow its end plus travel time. An anchor ending at 630 with 15
		// minutes travel puts the next visit at 645. Its duration is added only if travel to the
		// following visit is non-zero.
		for (int i = k + 1; i < visits.size(); i++) {
			DisplayedVisit dv = visits.get(i);
			from += transportTime.get(i - 1);
			dv.setFrom(from);
			if (transportTime.get(i) > 0) {
				from += dv.getWhen().getDuration();
			} else {
				from += 0;
			}
		}
	}

	/**
	 * The conditional applies to the whole && expression. A deleted or non-rota visit is never
	 * eligible; otherwise eligibility depends on having a transport relation.
	 */
	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		// This is a rota action
		return !v.isDeleted() && v.getCurrentOwner() == ServiceVisit.Origin.Rota ? TransportRelationUtil.hasTransportRelation(v) : false;
	}
}

/*
 * Checks how an OptaRoute, linked to its visits, works out arrival times and lateness under the
 * straight-line transport. Each test fills a map of visits by index that the route reads through
 * locations::get. The test then links the visits and updates arrivals in route order, so each
 * visit can see the departure of the one before it.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static dk.jalrolix.dispatch.planning.StraightLineTransport.location;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.planning.StraightLineTransport;
import dk.jalrolix.dispatch.time.When;

class OptaRouteTest {

	/**
	 * Uses the same When for all three of the visit's time windows, so the start given here is
	 * also the end of the allowed window plus the duration.
	 */
	static OptaVisit visit(String id, short index, GeoLocation location, int from, int duration) {
		return new OptaVisit(id, new OptaVisit.Constants("customer-" + id, location, index, new When(from, duration),
				new When(from, duration), List.of(new When(from, duration)), 0, null, null, null, false, true, Set.of(),
				Set.of(), Set.of(), Map.of(), Map.of(), null, null, 1, 0, 1, 1L));
	}

	/** A route from home and back, 8:00 to 16:00, finding its visits' locations in the given map. */
	static OptaRoute route(Map<Short, OptaLocation> locations) {
		GeoLocation home = location("home", 56.00, 10.00);
		// The route resolves location indices only through the map's get, so visits put into the
		// map after this call are still found.
		return new OptaRoute("route", "employee",
				List.of(new OptaSubRoute("route", home, home, new When(480, 480), 1L)), List.of(), Set.of(),
				new StraightLineTransport(), 30, false, locations::get);
	}

	@Test
	void visitsOnARouteArriveAfterTheTransportFromTheirPreviousStandstill() {
		Map<Short, OptaLocation> locations = new HashMap<>();
		OptaRoute route = route(locations);
		OptaVisit first = visit("first", (short) 1, location("a", 56.10, 10.00), 480, 30);
		OptaVisit second = visit("second", (short) 2, location("b", 56.10, 10.20), 480, 30);
		locations.put((short) 1, first);
		locations.put((short) 2, second);

		route.setAndLinkVisits(List.of(first, second));
		// Arrivals are updated in list order, because the second visit's arrival needs the first
		// visit's arrival and duration to be known.
		route.getVisits().forEach(OptaVisit::updateArrivalTime);

		// 10 minutes from home to a, then 30 minutes there and 20 minutes on to b.
		assertEquals(490, first.getArrivalTime());
		// 490 + 30 minutes at a + hypot(0, 0.20) × 100 = 20 minutes of transport gives 540.
		assertEquals(540, second.getArrivalTime());
		assertEquals(second, route.getLastVisit());
		assertEquals(first, second.getPreviousVisit());
	}

	@Test
	void aVisitArrivingAfterItsAllowedWindowIsLateByTheMinutesPastTheWindowsEnd() {
		Map<Short, OptaLocation> locations = new HashMap<>();
		OptaRoute route = route(locations);
		// Allowed 7:00-7:30, reached at 8:10 after 10 minutes from home.
		OptaVisit visit = visit("late", (short) 1, location("a", 56.10, 10.00), 420, 30);
		locations.put((short) 1, visit);

		route.setAndLinkVisits(List.of(visit));
		visit.updateArrivalTime();

		assertEquals(490, visit.getArrivalTime());
		// The window ends at 420 + 30 = 450 and the arrival is 490, so the visit is 490 − 450 = 40
		// minutes late.
		assertEquals(40, visit.getAfterDueTime());
	}
}

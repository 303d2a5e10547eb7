/*
 * Runs a replan of six visits over two routes through OptaSolverManager. It reads every solution
 * and command state that the manager passes to its callback. The problem is built and handed to
 * solver.initProblem before the manager gets it. If the plan is still running after a second, it
 * is cancelled, and the test polls until a Completed state arrives. It then checks that the last
 * solution has no hard score and still holds all six customer visits.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import static dk.jalrolix.dispatch.planning.StraightLineTransport.location;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.planning.DefaultPropertyService;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.StraightLineTransport;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.Version;

class OptaSolverManagerTest {

	@Test
	void replanKeepsEveryVisitOnARouteAndCompletesWhenCancelled() throws Exception {
		PropertyService propertyService = DefaultPropertyService.create();
		GeoLocation home = location("home", 56.15, 10.20);
		Map<Short, OptaLocation> locations = new HashMap<>();
		List<OptaRoute> routes = new ArrayList<>();
		// Both routes share one home, one transport type and the same locations map, so either
		// route can resolve any visit's index.
		for (String id : List.of("r1", "r2")) {
			routes.add(new OptaRoute(id, "employee-" + id, List.of(new OptaSubRoute(id, home, home, new When(480, 480), 1L)),
					List.of(), Set.of(), new StraightLineTransport(), 30, false, locations::get));
		}
		List<OptaVisit> visits = new ArrayList<>();
		// Visit i lies i × 0.01 degrees north of home, i.e. i minutes away. Its first window
		// starts at 480 + 40i, so v1 starts at 520 and v6 at 720.
		for (short i = 1; i <= 6; i++) {
			// v1, v3, v5 start on r2 and v2, v4, v6 on r1, each followed by the visit two ahead.
			OptaVisit v = new OptaVisit("v" + i, new OptaVisit.Constants("c" + i, location("g" + i, 56.15 + i * 0.01, 10.2),
					i, new When(480 + i * 40, 30), new When(470 + i * 40, 20), List.of(new When(480 + i * 40, 60)), 10, null,
					i % 2 == 0 ? "r1" : "r2", i <= 4 ? "v" + (i + 2) : null, false, true, Set.of(), Set.of(), Set.of(),
					Map.of(), Map.of(), null, null, 1, 0, 1, 1L));
			locations.put(i, v);
			visits.add(v);
		}
		PlanningProfile profile = new PlanningProfile("profile", "profile", Map.of(), Version.getNullVersion());
		OptaSolver<ServiceVisit> solver = new OptaSolver<>(propertyService, null, null);
		// The constraint configuration is taken from the solver for the same profile that
		// initProblem gets.
		OptaSolution problem = new OptaSolution("replan", 1, routes, visits, solver.getConfiguration(profile));
		solver.initProblem(problem, profile);

		// Copy-on-write lists let the test thread read the states and solutions while the callback
		// is still adding to them.
		List<CommandState> states = new CopyOnWriteArrayList<>();
		List<OptaSolution> solutions = new CopyOnWriteArrayList<>();
		CompletableFuture<Void> future = new OptaSolverManager(propertyService).planVisits("replan", problem,
				(solution, state) -> {
					solutions.add(solution);
					states.add(state);
				});
		try {
			// Waits at most one second for the plan to finish on its own.
			future.get(1, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			// As the command handler does when the operation's duration is over.
			future.cancel(true);
		}
		// Polls up to 50 times at 100 ms, so at most five seconds, until some state is Completed.
		for (int i = 0; i < 50 && !states.contains(CommandState.Completed); i++) {
			Thread.sleep(100);
		}

		// Completed has to be the last state passed on, not just one of them.
		assertEquals(CommandState.Completed, states.get(states.size() - 1));
		OptaSolution result = solutions.get(solutions.size() - 1);
		assertEquals(0, result.getScore().hardScore());
		// Counts only customer visits on every route; six means no visit was dropped from the
		// plan.
		assertEquals(6, result.getRoutes().stream().mapToLong(r -> r.getVisits().stream().filter(OptaVisit::isCustomerVisit).count()).sum());
	}
}

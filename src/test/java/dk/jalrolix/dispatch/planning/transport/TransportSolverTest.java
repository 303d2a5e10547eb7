/*
 * Solves small transport problems of pickup and delivery rides on two two-seat buses with
 * TransportSolver. It checks that every ride's pickup and delivery share one vehicle, with the
 * pickup first, and that no visit's load exceeds the vehicle's capacity. It also checks that a
 * solve leaves none of the threads it started running. Problems are built by a helper that links
 * each ride to both of its visits.
 */
package dk.jalrolix.dispatch.planning.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static dk.jalrolix.dispatch.planning.StraightLineTransport.location;

import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.StraightLineTransport;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.Version;

class TransportSolverTest {

	@Test
	void planTransportPutsEveryRideOnOneVehiclePickupFirstWithinCapacity() throws Exception {
		// Three rides give six visits, more than one two-seat bus can hold at once.
		TransportSolution solution = new TransportSolver(null, null, null, null).solve("transport", problem(3), profile());

		assertEquals(0, solution.getScore().hardScore());
		// Each ride adds one pickup and one delivery, so three rides must put six visits on the
		// vehicles.
		assertEquals(6, solution.getVehicleList().stream().mapToInt(v -> v.getVisits().size()).sum());
		for (TransportRide ride : solution.getRideList()) {
			TransportVehicle vehicle = ride.getPickupVisit().getVehicle();
			assertEquals(vehicle, ride.getDeliveryVisit().getVehicle());
			// The pickup's index in the vehicle's list must be lower than the delivery's.
			assertTrue(vehicle.getVisits().indexOf(ride.getPickupVisit()) < vehicle.getVisits().indexOf(ride.getDeliveryVisit()));
		}
		for (TransportVehicle vehicle : solution.getVehicleList()) {
			// The load is checked at every visit of every vehicle, not only at its end.
			assertTrue(vehicle.getVisits().stream().allMatch(v -> v.getLoad() <= vehicle.getCapacity()));
		}
	}

	@Test
	void solveLeavesNoSolverThreadRunning() throws Exception {
		// The problem and profile are built before the snapshot, so any thread their creation
		// starts counts as already running.
		TransportSolution problem = problem(1);
		PlanningProfile profile = profile();
		Set<Thread> before = Thread.getAllStackTraces().keySet();

		new TransportSolver(null, null, null, null).solve("transport", problem, profile);

		// The solve's own thread pool ends with it, so every thread it started stops.
		Set<Thread> left = Set.of();
		// Polls up to 50 times at 100 ms for the new threads to end. The assignment inside the
		// condition keeps the last set found for the assertion.
		for (int i = 0; i < 50 && !(left = startedSince(before)).isEmpty(); i++) {
			Thread.sleep(100);
		}
		// Compares with an empty set so that a failure names the threads still alive.
		assertEquals(Set.of(), left);
	}

	/** Two buses of two seats at one depot, and the given number of rides from homes to one centre. */
	private static TransportSolution problem(int rideCount) {
		StraightLineTransport transport = new StraightLineTransport();
		Depot depot = new Depot(location("depot", 56.15, 10.20), new When(420, 600));
		List<TransportVehicle> vehicles = List.of(new TransportVehicle("bus1", "Bus 1", 2, depot, Set.of(), transport),
				new TransportVehicle("bus2", "Bus 2", 2, depot, Set.of(), transport));
		List<TransportVisit> visits = new ArrayList<>();
		List<TransportRide> rides = new ArrayList<>();
		for (int i = 1; i <= rideCount; i++) {
			TransportVisit pickup = new TransportVisit("from" + i, "Customer " + i, TransportVisitType.PICKUP, 1,
					location("home" + i, 56.10 + i * 0.01, 10.10), new When(450 + i * 20, 60), 5, null, null, Set.of());
			TransportVisit delivery = new TransportVisit("to" + i, "Customer " + i, TransportVisitType.DELIVERY, 1,
					location("centre", 56.20, 10.30), new When(480 + i * 20, 120), 5, null, null, Set.of());
			TransportRide ride = new TransportRide(pickup, delivery, 1,
					transport.getTransportTime(pickup.getLocation(), delivery.getLocation()));
			// Each visit is given its ride only after the ride exists, since the ride is built
			// from both visits.
			pickup.setRide(ride);
			delivery.setRide(ride);
			visits.add(pickup);
			visits.add(delivery);
			rides.add(ride);
		}
		return new TransportSolution("test", new ArrayList<>(), List.of(depot), vehicles, visits, rides,
				new TransportConstraintConfiguration(50, 50, 50, 1, 1, 1, 1, 1, 1, 1));
	}

	private static PlanningProfile profile() {
		// The profile's only property is secondsSpent, set to 1.
		return new PlanningProfile("profile", "profile", Map.of("secondsSpent", "1"), Version.getNullVersion());
	}

	private static Set<Thread> startedSince(Set<Thread> before) {
		// Copied into a new HashSet so that removeAll works on a set this method owns.
		Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
		threads.removeAll(before);
		return threads;
	}
}

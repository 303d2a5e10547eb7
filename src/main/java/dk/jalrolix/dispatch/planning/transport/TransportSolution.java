/*
 * Gathers the problem facts, the vehicles and visits the solver changes, the rides, the constraint
 * weights and the score, each list marked for Timefold by its annotation. The visit list is both
 * an entity collection and the value range customerRange, so the same visit objects are what fill
 * the vehicles' lists. The constructor turns the given configuration into weight overrides at
 * once, and only the overrides are kept.
 */
package dk.jalrolix.dispatch.planning.transport;

import ai.timefold.solver.core.api.domain.solution.ConstraintWeightOverrides;
import ai.timefold.solver.core.api.domain.solution.PlanningEntityCollectionProperty;
import ai.timefold.solver.core.api.domain.solution.PlanningScore;
import ai.timefold.solver.core.api.domain.solution.PlanningSolution;
import ai.timefold.solver.core.api.domain.solution.ProblemFactCollectionProperty;
import ai.timefold.solver.core.api.domain.valuerange.ValueRangeProvider;
import ai.timefold.solver.core.api.score.HardSoftScore;

import dk.jalrolix.dispatch.location.GeoLocation;

import java.util.List;

/**
 * Timefold planning solution of the transport planning: vehicles hold lists of pickup and delivery
 * visits, and the constraint weights come from the transport constraint configuration.
 */
@PlanningSolution
public class TransportSolution {

    private String name;

    /**
     * Problem facts are read by the solver but never changed by it.
     */
    @ProblemFactCollectionProperty
    private List<GeoLocation> locationList;

    @ProblemFactCollectionProperty
    private List<Depot> depotList;

    /**
     * Vehicles are entities because they own the visits list variable that the move factory looks
     * up.
     */
    @PlanningEntityCollectionProperty
    private List<TransportVehicle> vehicleList;

    /**
     * The visits are also entities, and this list is the pool of values a vehicle's list can take.
     */
    @PlanningEntityCollectionProperty
    @ValueRangeProvider(id = "customerRange")
    private List<TransportVisit> visitList;

    /**
     * Rides are facts, but TransportRide is deep-cloned, so each solution clone has rides that
     * point at its own visits.
     */
    @ProblemFactCollectionProperty
    private List<TransportRide> rideList;

    /**
     * The constraint names in the provider are what these overrides are matched against.
     */
    private ConstraintWeightOverrides<HardSoftScore> constraintConfiguration;

    /**
     * Null until the solver has scored the solution.
     */
    @PlanningScore
    private HardSoftScore score;

    /**
     * No-argument constructor for Timefold, which builds planning clones of the solution.
     */
    public TransportSolution() {
    }

    public TransportSolution(String name, List<GeoLocation> locationList, List<Depot> depotList,
            List<TransportVehicle> vehicleList, List<TransportVisit> visitList, List<TransportRide> rideList,
            TransportConstraintConfiguration constraintConfiguration) {
        this.name = name;
        this.locationList = locationList;
        this.depotList = depotList;
        this.vehicleList = vehicleList;
        this.visitList = visitList;
        this.rideList = rideList;
        // A null configuration fails here, since its overrides are read at construction.
        this.constraintConfiguration = constraintConfiguration.getConstraintWeightOverrides();
    }

    public String getName() {
        return name;
    }

    public List<GeoLocation> getLocationList() {
        return locationList;
    }

    public List<Depot> getDepotList() {
        return depotList;
    }

    public List<TransportVehicle> getVehicleList() {
        return vehicleList;
    }

    public List<TransportVisit> getVisitList() {
        return visitList;
    }

    public List<TransportRide> getRideList() {
        return rideList;
    }

    public ConstraintWeightOverrides<HardSoftScore> getConstraintConfiguration() {
        return constraintConfiguration;
    }

    public void setConstraintConfiguration(ConstraintWeightOverrides<HardSoftScore> constraintConfiguration) {
        this.constraintConfiguration = constraintConfiguration;
    }

    public HardSoftScore getScore() {
        return score;
    }

    public void setScore(HardSoftScore score) {
        this.score = score;
    }
}

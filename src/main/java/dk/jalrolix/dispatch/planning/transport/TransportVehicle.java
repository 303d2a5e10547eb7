/*
 * Represents one day route as a vehicle for the Timefold solver: its id is the route id, it starts
 * at a depot, and it holds an ordered list of visits that the solver edits as its planning list
 * variable. As a standstill it reports the depot location, index 0 and its first visit as the next
 * one. Travel distance and time between places are delegated to the route-specific TransportUtil
 * it is given.
 */
package dk.jalrolix.dispatch.planning.transport;

import ai.timefold.solver.core.api.domain.common.PlanningId;
import ai.timefold.solver.core.api.domain.entity.PlanningEntity;
import ai.timefold.solver.core.api.domain.variable.PlanningListVariable;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.qualifications.QualificationReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Holds a list of visits. It stands at its depot with visit index 0.
 */
@PlanningEntity
public class TransportVehicle implements TransportStandstill {

    private static final boolean USE_DISTANCE_SERVICE = true;

    /**
     * Limit taken from the route's capacity property or from the profile in setupProblem.
     */
    protected int capacity;

    /**
     * Gives the vehicle its location; getLocation fails while it is null.
     */
    protected Depot depot;

    /**
     * The visits of the vehicle in driving order, sorted by their angle around the depots when
     * they are first placed.
     */
    @PlanningListVariable(valueRangeProviderRefs = "customerRange", comparatorFactoryClass = DepotAngleVisitDifficultyWeightFactory.class)
    protected List<TransportVisit> visits = new ArrayList<>();

    /**
     * Qualifications of the day route's assigned employee, or an empty set when there is none.
     */
    private Set<QualificationReference> qualifications;

    /**
     * Helper for one day route; the distance and time methods need it to be set.
     */
    private TransportUtil transportUtil;

    @PlanningId
    private String id;

    private String name;

    /**
     * No-argument constructor needed for the solver to create and clone the entity; it leaves the
     * depot and the helper null.
     */
    public TransportVehicle() {
    }

    public TransportVehicle(String id, String name, int capacity, Depot depot,
            Set<QualificationReference> qualifications, TransportUtil transportUtil) {
        this.id = id;
        this.name = name;
        this.capacity = capacity;
        this.depot = depot;
        this.qualifications = qualifications;
        this.transportUtil = transportUtil;
    }

    @Override
    public String getId() {
        return id;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Depot getDepot() {
        return depot;
    }

    public void setDepot(Depot depot) {
        this.depot = depot;
    }

    @Override
    public TransportVisit getNextVisit() {
        // The first visit in driving order, or null when the list is empty.
        return visits.isEmpty() ? null : visits.get(0);
    }

    /**
     * Makes the visit the only one of the vehicle, or empties the vehicle for null.
     */
    @Override
    public void setNextVisit(TransportVisit nextVisit) {
        // A new mutable list replaces the old one, so a list obtained earlier from getVisits no
        // longer reflects the vehicle.
        this.visits = nextVisit == null ? new ArrayList<>() : new ArrayList<>(List.of(nextVisit));
    }

    @Override
    public TransportVehicle getVehicle() {
        return this;
    }

    @Override
    public Integer getVisitIndex() {
        return 0;
    }

    @Override
    public GeoLocation getLocation() {
        return depot.getLocation();
    }

    public Set<QualificationReference> getQualifications() {
        return qualifications;
    }

    /**
     * The list is empty when nothing is assigned.
     */
    public List<TransportVisit> getVisits() {
        // Returns the list itself, so callers that change it change the vehicle's plan.
        return visits;
    }

    public void setVisits(List<TransportVisit> visits) {
        // Stores the given list itself without copying it.
        this.visits = visits;
    }

    @Override
    public String toString() {
        return "Vehicle " + name + " {id=" + id + "}";
    }

    public int getTransportDistance(GeoLocation from, GeoLocation to) {
        // The cast narrows the helper's result to int.
        return (int) transportUtil.getTransportDistance(from, to);
    }

    public int getTransportTime(GeoLocation from, GeoLocation to) {
        // Passes the helper's travel time through unchanged.
        return transportUtil.getTransportTime(from, to);
    }
}

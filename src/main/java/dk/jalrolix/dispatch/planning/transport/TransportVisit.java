/*
 * Models one pickup or delivery stop whose schedule values are derived from its position in a
 * vehicle's visit list. The solver fills the shadow fields, and the two cascading targets
 * recompute arrival time and load through the listener classes. Travel is measured from the
 * nearest earlier standstill that has a geolocation, walking back past ungeolocated visits to the
 * vehicle if needed. Departure time builds on arrival time, and ride duration and wait time
 * combine the pickup's departure with the delivery's arrival, so those results depend on both of
 * the ride's visits being scheduled.
 */
package dk.jalrolix.dispatch.planning.transport;

import ai.timefold.solver.core.api.domain.common.PlanningId;
import ai.timefold.solver.core.api.domain.entity.PlanningEntity;
import ai.timefold.solver.core.api.domain.variable.CascadingUpdateShadowVariable;
import ai.timefold.solver.core.api.domain.variable.IndexShadowVariable;
import ai.timefold.solver.core.api.domain.variable.InverseRelationShadowVariable;
import ai.timefold.solver.core.api.domain.variable.NextElementShadowVariable;
import ai.timefold.solver.core.api.domain.variable.PreviousElementShadowVariable;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.time.When;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A stop (pickup or delivery) in a vehicle's list of visits. The solver changes only the
 * vehicles' lists; vehicle, previous and next visit, arrivalTime, load and visitIndex are shadow
 * values that stay null until the solver derives them from the list.
 */
@PlanningEntity
public class TransportVisit implements TransportStandstill {
    @PlanningId
    private String id;

    protected GeoLocation location;
    private long number;
    protected TransportVisitType visitType;
    protected TransportRide ride;
    @PreviousElementShadowVariable(sourceVariableName = "visits")
    protected TransportVisit previousVisit;
    /**
     * readyTime and dueTime bound the visit's time window; departure waits for readyTime when the
     * vehicle arrives earlier.
     */
    private long readyTime;
    private long dueTime;
    /**
     * Added after the later of arrival and readyTime to give the departure time.
     */
    private long serviceDuration;

    private Set<QualificationReference> qualifications;

    /**
     * Recomputed by the listener whenever the visit's place in a list changes, so it is null while
     * the visit is unassigned.
     */
    @CascadingUpdateShadowVariable(targetMethodName = "updateArrivalTime")
    protected Long arrivalTime;

    /**
     * Null until the solver runs updateLoad for this visit.
     */
    @CascadingUpdateShadowVariable(targetMethodName = "updateLoad")
    private Integer load;

    @NextElementShadowVariable(sourceVariableName = "visits")
    protected TransportVisit nextVisit;

    @InverseRelationShadowVariable(sourceVariableName = "visits")
    protected TransportVehicle vehicle;

    @IndexShadowVariable(sourceVariableName = "visits")
    protected Integer visitIndex;

    private String originalVehicle;
    private String originalNext;

    private String name;

    public TransportVisit() {
    }

    public TransportVisit(String id, String name, TransportVisitType visitType, long number, GeoLocation location, When when, int serviceDuration, String originalVehicle, String originalNext, Set<QualificationReference> neededQualifications) {
        this.id = id;
        this.name = name;
        this.visitType = visitType;
        this.number = number;
        this.location = location;
        // The When's from and to become the time window, and the int service duration is widened
        // to long.
        this.readyTime = when.getFrom();
        this.dueTime = when.getTo();
        this.serviceDuration = serviceDuration;
        this.originalVehicle = originalVehicle;
        this.originalNext = originalNext;
        this.qualifications = neededQualifications;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public long getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TransportVisitType getVisitType() {
        return visitType;
    }

    public void setVisitType(TransportVisitType visitType) {
        this.visitType = visitType;
    }

    @Override
    public GeoLocation getLocation() {
        return location;
    }

    public void setLocation(GeoLocation location) {
        this.location = location;
    }

    public Integer getLoad() {
        return load;
    }

    public void setLoad(Integer load) {
        this.load = load;
    }

    /**
     * Requires ride to be set, otherwise this throws NullPointerException.
     */
    public int getRideSize() {
        return ride.getSize();
    }

    public TransportRide getRide() {
        return ride;
    }

    public void setRide(TransportRide ride) {
        this.ride = ride;
    }

    /**
     * The visit before this one on its vehicle, or the vehicle itself for its first visit; null
     * while unassigned.
     */
    public TransportStandstill getPreviousStandstill() {
        return previousVisit != null ? previousVisit : vehicle;
    }

    public TransportVisit getPreviousVisit() {
        return previousVisit;
    }

    public void setPreviousVisit(TransportVisit previousVisit) {
        this.previousVisit = previousVisit;
    }

    /**
     * Target of the solver's cascading update of arrivalTime.
     */
    public void updateArrivalTime() {
        this.arrivalTime = new TransportArrivalTimeUpdatingVariableListener().calculateArrivalTime(this);
    }

    /**
     * Target of the solver's cascading update of load.
     */
    public void updateLoad() {
        this.load = TransportLoadUpdatingVariableListener.calculateLoad(this);
    }

    @Override
    public TransportVisit getNextVisit() {
        return nextVisit;
    }

    @Override
    public void setNextVisit(TransportVisit nextVisit) {
        this.nextVisit = nextVisit;
    }

    /**
     * Set by the solver to the vehicle whose list holds this visit.
     */
    @Override
    public TransportVehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(TransportVehicle vehicle) {
        this.vehicle = vehicle;
    }

    @Override
    public Integer getVisitIndex() {
        return visitIndex;
    }

    public void setVisitIndex(Integer visitIndex) {
        this.visitIndex = visitIndex;
    }

    public long getReadyTime() {
        return readyTime;
    }

    public void setReadyTime(long readyTime) {
        this.readyTime = readyTime;
    }

    public long getDueTime() {
        return dueTime;
    }

    public void setDueTime(long dueTime) {
        this.dueTime = dueTime;
    }

    public Long getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(Long arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    private void legal() {
        // Guards the travel methods: an unassigned visit has neither a previous visit nor a
        // vehicle, so this fails early with IllegalStateException.
        if (getPreviousStandstill() == null) {
            throw new IllegalStateException("This method must not be called when the previousStandstill ("
                    + getPreviousStandstill() + ") is not initialized yet.");
        }
    }

    public long getDistanceFromPreviousStandstill() {
        legal();
        // A visit without a usable geolocation adds no travel, so 0 is returned before any lookup.
        if (location == null || !location.isGeoLocated()) {
            return 0;
        }
        // Ungeolocated predecessors are skipped, so with the vehicle at A, then a visit without
        // location, then this visit at B, the result is the time from A to B.
        TransportStandstill previousStandstill = getLastGeoLocatedStandStill(getPreviousStandstill());
        long transportTime = vehicle.getTransportTime(previousStandstill.getLocation(), this.location);

        return transportTime;
    }

    // Walks back along the chain to the nearest standstill that has a geolocation.
    private TransportStandstill getLastGeoLocatedStandStill(TransportStandstill standstill) {
        GeoLocation geoLocation = standstill.getLocation();
        if (geoLocation != null && geoLocation.isGeoLocated()) {
            return standstill;
        } else if (standstill instanceof TransportVisit) {
            // Recurses one step back along the chain until it meets a geolocated visit or reaches
            // the vehicle.
            return getLastGeoLocatedStandStill(((TransportVisit) standstill).getPreviousStandstill());
        } else {
            // Reached only when the walk ends at a non-visit standstill that lacks a geolocation.
            throw new RuntimeException("Depot should be geolocated");
        }
    }

    public When getWhen() {
        // Null while arrival is unknown; otherwise a When starting at the arrival time with the
        // service duration, both narrowed to int.
        return Optional.ofNullable(arrivalTime).map(t -> new When(t.intValue(), (int) serviceDuration)).orElse(null);
    }

    public boolean isLast() {
        // Also true for an unassigned visit, since nextVisit is then null.
        return nextVisit == null;
    }

    public long getDistanceToDepot() {
        // Needs a vehicle assigned; measures travel from this visit back to the vehicle's own
        // location.
        return vehicle.getTransportTime(this.location, this.vehicle.getLocation());
    }

    public long getDurationFromPreviousStandstill() {
        legal();
        if (location == null || !location.isGeoLocated()) {
            return 0;
        }

        TransportStandstill previousStandstill = getLastGeoLocatedStandStill(getPreviousStandstill());
        // Fall back to the previous standstill's vehicle when the anchor is not set yet.
        TransportVehicle v = this.vehicle;
        // With no vehicle set yet, the vehicle is taken from the previous standstill; any
        // standstill that is not a visit is cast to TransportVehicle, so another kind would throw
        // ClassCastException.
        if (v == null) {
            if (previousStandstill instanceof TransportVisit) {
                v = ((TransportVisit) previousStandstill).getVehicle();
            } else {
                v = (TransportVehicle) previousStandstill;
            }

        }
        int duration = v.getTransportTime(previousStandstill.getLocation(), location);

        return duration;
    }

    public Long getDepartureTime() {
        if (arrivalTime == null) {
            return null;
        }
        // Waiting counts as time at the stop: arrival 100, readyTime 150 and service 30 give
        // max(100, 150) + 30 = 180, while arrival 200 gives 230.
        return Math.max(arrivalTime, readyTime) + serviceDuration;
    }

    public long getServiceDuration() {
        return serviceDuration;
    }

    public Long getRideDuration() {
        Long arrival = Optional.ofNullable(this.ride.getDeliveryVisit()).map(x -> x.getArrivalTime())
                .orElse(null);
        Long departure = Optional.ofNullable(this.ride.getPickupVisit()).map(x -> x.getDepartureTime())
                .orElse(null);

        // If either end of the ride is missing or not yet scheduled, the duration is reported as 0
        // rather than null.
        if (arrival == null || departure == null) {
            return 0L;
        }

        // Measured from pickup departure to delivery arrival, for example departure 180 and
        // arrival 500 give 320.
        return arrival - departure;
    }

    public Long getRideWaitTime() {
        // Only the time above the ride's minimum duration counts, floored at 0: a duration of 320
        // with minimum 300 gives 20, and 250 gives 0.
        return Optional.ofNullable(getRideDuration())
                .map(d -> Math.max(0L, d - this.ride.getMinimumDuration()))
                .orElse(null);
    }

    public boolean onSameVechile() {
        String arrival = Optional.ofNullable(this.ride.getDeliveryVisit()).map(x -> x.getVehicle())
                .map(TransportVehicle::getId)
                .orElse(null);
        String departure = Optional.ofNullable(this.ride.getPickupVisit()).map(x -> x.getVehicle())
                .map(TransportVehicle::getId)
                .orElse(null);
        // Both ids null, as when both visits are unassigned or both ends are missing, also counts
        // as the same vehicle.
        return Objects.equals(arrival, departure);
    }

    @Override
    public String toString() {
        return visitType + " " + name + " {id=" + id + "}";
    }
}

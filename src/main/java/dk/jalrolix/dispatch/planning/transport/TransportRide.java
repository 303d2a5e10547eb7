/*
 * Holds one ride with getters only; the constraints reach the ride's delivery visit and minimum
 * duration through its pickup visit.
 */
package dk.jalrolix.dispatch.planning.transport;

import ai.timefold.solver.core.api.domain.solution.cloner.DeepPlanningClone;

/**
 * One transport: the pickup visit and the delivery visit of the same passengers, the number of
 * seats taken and the direct transport time between the two. Cloned with the solution, so a ride
 * always points at the visits of its own solution.
 */
@DeepPlanningClone
public class TransportRide {

    private TransportVisit pickupVisit;
    private TransportVisit deliveryVisit;
    /**
     * The number of seats the ride takes, which is what counts toward a vehicle's load.
     */
    private int size;
    /**
     * maxTransport allows a ride wait time up to this value and penalises every minute beyond it.
     */
    private int minimumDuration;

    /**
     * No-argument constructor for Timefold, which builds planning clones of the ride.
     */
    public TransportRide() {
    }

    public TransportRide(TransportVisit pickupVisit, TransportVisit deliveryVisit, int size, int minimumDuration) {
        this.pickupVisit = pickupVisit;
        this.deliveryVisit = deliveryVisit;
        this.size = size;
        this.minimumDuration = minimumDuration;
    }

    public TransportVisit getPickupVisit() {
        return pickupVisit;
    }

    public TransportVisit getDeliveryVisit() {
        return deliveryVisit;
    }

    public int getSize() {
        return size;
    }

    public int getMinimumDuration() {
        return minimumDuration;
    }

    @Override
    public String toString() {
        return "Ride " + pickupVisit + " -> " + deliveryVisit;
    }
}

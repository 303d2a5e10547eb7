/*
 * Defines ten constraints, each built from forEach over visits, some filters and a penalty in hard
 * or soft units. Hard penalties cover time windows, the depot closing time, ride duration, keeping
 * a ride on one vehicle with the pickup first, and capacity; soft penalties add travel time and
 * extra ride time. Rules about a ride are counted on its pickup visit only, so each ride is
 * counted once. Arrival, departure, load and ride wait time are read as already computed on the
 * visits.
 */
package dk.jalrolix.dispatch.planning.transport;

import ai.timefold.solver.core.api.score.HardSoftScore;
import ai.timefold.solver.core.api.score.stream.Constraint;
import ai.timefold.solver.core.api.score.stream.ConstraintFactory;
import ai.timefold.solver.core.api.score.stream.ConstraintProvider;

/**
 * Scores the transport planning with Timefold constraint streams. Each constraint is named after
 * its weight in TransportConstraintConfiguration, whose weights replace the unit weights given
 * here.
 */
public class TransportConstraintProvider implements ConstraintProvider {

    @Override
    public Constraint[] defineConstraints(ConstraintFactory factory) {
        return new Constraint[] {
                distanceToPreviousStandstill(factory),
                distanceFromLastCustomerToDepot(factory),
                arrivalAfterDueTime(factory),
                arrivalBeforeReadyTime(factory),
                finishedAfterDepotDueTime(factory),
                minimizeTransport(factory),
                maxTransport(factory),
                onSameVechile(factory),
                deliveryBeforePickup(factory),
                vehicleCapacity(factory)
        };
    }

    /**
     * The transport time from the previous geolocated standstill to each visit.
     */
    protected Constraint distanceToPreviousStandstill(ConstraintFactory factory) {
        // Each visit adds the cost of the leg that reaches it, so a vehicle's outward legs are all
        // counted; the leg home is added by the next constraint.
        return factory.forEach(TransportVisit.class)
                .penalize(HardSoftScore.ONE_SOFT, TransportVisit::getDistanceFromPreviousStandstill)
                .asConstraint("distanceToPreviousStandstill");
    }

    /**
     * The transport time from the last visit of a vehicle back to its depot.
     */
    protected Constraint distanceFromLastCustomerToDepot(ConstraintFactory factory) {
        // Only a vehicle's last visit adds the trip back, and only when that visit is geolocated;
        // otherwise the trip home adds nothing.
        return factory.forEach(TransportVisit.class)
                .filter(TransportVisit::isLast)
                .filter(v -> v.getLocation() != null && v.getLocation().isGeoLocated())
                .penalize(HardSoftScore.ONE_SOFT, TransportVisit::getDistanceToDepot)
                .asConstraint("distanceFromLastCustomerToDepot");
    }

    /**
     * Minutes a visit is reached after its window has closed.
     */
    protected Constraint arrivalAfterDueTime(ConstraintFactory factory) {
        return factory.forEach(TransportVisit.class)
                .filter(v -> v.getArrivalTime() != null && v.getArrivalTime() > v.getDueTime())
                .penalize(HardSoftScore.ONE_HARD, v -> v.getArrivalTime() - v.getDueTime())
                .asConstraint("arrivalAfterDueTime");
    }

    /**
     * Minutes a visit is reached before its window opens.
     */
    protected Constraint arrivalBeforeReadyTime(ConstraintFactory factory) {
        return factory.forEach(TransportVisit.class)
                .filter(v -> v.getArrivalTime() != null && v.getArrivalTime() < v.getReadyTime())
                .penalize(HardSoftScore.ONE_HARD, v -> v.getReadyTime() - v.getArrivalTime())
                .asConstraint("arrivalBeforeReadyTime");
    }

    /**
     * Minutes a vehicle is back at its depot after the depot's hours have ended.
     */
    protected Constraint finishedAfterDepotDueTime(ConstraintFactory factory) {
        return factory.forEach(TransportVisit.class)
                .filter(TransportVisit::isLast)
                .filter(v -> v.getDepartureTime() != null
                        && v.getDepartureTime() + v.getDistanceToDepot() > v.getVehicle().getDepot().getDueTime())
                .penalize(HardSoftScore.ONE_HARD,
                        v -> v.getDepartureTime() + v.getDistanceToDepot() - v.getVehicle().getDepot().getDueTime())
                .asConstraint("finishedAfterDepotDueTime");
    }

    /**
     * The time each ride takes beyond its direct transport time, counted once on its pickup.
     */
    protected Constraint minimizeTransport(ConstraintFactory factory) {
        return factory.forEach(TransportVisit.class)
                .filter(v -> v.getVisitType() == TransportVisitType.PICKUP)
                .penalize(HardSoftScore.ONE_SOFT, TransportVisit::getRideWaitTime)
                .asConstraint("minimizeTransport");
    }

    /**
     * A ride may last at most twice its direct transport time; the minutes beyond that count.
     */
    protected Constraint maxTransport(ConstraintFactory factory) {
        return factory.forEach(TransportVisit.class)
                .filter(v -> v.getVisitType() == TransportVisitType.PICKUP)
                .filter(v -> v.getRideWaitTime() > v.getRide().getMinimumDuration())
                .penalize(HardSoftScore.ONE_HARD, v -> v.getRideWaitTime() - v.getRide().getMinimumDuration())
                .asConstraint("maxTransport");
    }

    /**
     * The pickup and the delivery of a ride must be on the same vehicle.
     */
    protected Constraint onSameVechile(ConstraintFactory factory) {
        return factory.forEach(TransportVisit.class)
                .filter(v -> v.getVisitType() == TransportVisitType.PICKUP)
                .filter(v -> !v.onSameVechile())
                .penalize(HardSoftScore.ONE_HARD)
                .asConstraint("onSameVechile");
    }

    /**
     * On one vehicle, the delivery of a ride must come after its pickup.
     */
    protected Constraint deliveryBeforePickup(ConstraintFactory factory) {
        return factory.forEach(TransportVisit.class)
                .filter(v -> v.getVisitType() == TransportVisitType.PICKUP)
                .filter(TransportVisit::onSameVechile)
                .filter(v -> v.getRide().getDeliveryVisit().getVisitIndex() < v.getVisitIndex())
                .penalize(HardSoftScore.ONE_HARD)
                .asConstraint("deliveryBeforePickup");
    }

    /**
     * Seats taken beyond the capacity of the vehicle.
     */
    protected Constraint vehicleCapacity(ConstraintFactory factory) {
        return factory.forEach(TransportVisit.class)
                .filter(v -> v.getLoad() != null && v.getLoad() > v.getVehicle().getCapacity())
                .penalize(HardSoftScore.ONE_HARD, v -> v.getLoad() - v.getVehicle().getCapacity())
                .asConstraint("vehicleCapacity");
    }
}

/*
 * Holds the ten constraint weights of the transport problem as HardSoftScore values and hands them
 * to the solver as weight overrides keyed by constraint name. Either constructor fills every field
 * through the setters; the int constructor scales its arguments and delegates to the score
 * constructor. The setters can replace single weights afterwards, and getConstraintWeightOverrides
 * reads the fields at call time, so it always reflects the values set last.
 */
package dk.jalrolix.dispatch.planning.transport;

import ai.timefold.solver.core.api.domain.solution.ConstraintWeightOverrides;
import ai.timefold.solver.core.api.score.HardSoftScore;

import java.util.Map;

/**
 * Mutable holder: nothing checks the weights on the way in, so any sign or level, and also null,
 * is stored as given.
 */
public class TransportConstraintConfiguration {
    /**
     * The weights are stored as full HardSoftScore values, so the first constructor can set
     * both levels for any constraint.
     */
    private HardSoftScore distanceToPreviousStandstillWeight;
    /**
     * The int constructor makes this a soft weight, the same level as
     * distanceToPreviousStandstillWeight and minimizeTransportWeight.
     */
    private HardSoftScore distanceFromLastCustomerToDepotWeight;
    private HardSoftScore arrivalAfterDueTimeWeight;
    private HardSoftScore arrivalBeforeReadyTimeWeight;
    private HardSoftScore finishedAfterDepotDueTimeWeight;
    /**
     * Soft in the int constructor, while maxTransportWeight below is hard; through the score
     * constructor either one may carry both levels.
     */
    private HardSoftScore minimizeTransportWeight;
    private HardSoftScore maxTransportWeight;
    private HardSoftScore onSameVechileWeight;
    private HardSoftScore deliveryBeforePickupWeight;
    /**
     * Hard in the int constructor, like every weight passed from maxTransport onward.
     */
    private HardSoftScore vehicleCapacityWeight;

    /**
     * The parameter order differs from the field order: minimizeTransport comes before
     * maxTransport, and both come before the arrival weights. Callers must follow this order. The
     * annotation silences the static-analysis warning about parameter count.
     */
    @SuppressWarnings({"squid:S107"})
    public TransportConstraintConfiguration(HardSoftScore distanceToPreviousStandstillW,
                                            HardSoftScore distanceFromLastCustomerToDepotW,
                                            HardSoftScore minimizeTransportW,
                                            HardSoftScore maxTransportW,
                                            HardSoftScore arrivalAfterDueTimeW,
                                            HardSoftScore arrivalBeforeReadyTimeW,
                                            HardSoftScore finishedAfterDepotDueTimeW,
                                            HardSoftScore onSameVechileW,
                                            HardSoftScore deliveryBeforePickupW,
                                            HardSoftScore vehicleCapacityW){
        // Each argument goes straight into its setter unchecked, so a null argument leaves that
        // weight null until a later setter call replaces it.
        this.setDistanceToPreviousStandstillWeight(distanceToPreviousStandstillW);
        this.setDistanceFromLastCustomerToDepotWeight(distanceFromLastCustomerToDepotW);
        // maxTransport is set before minimizeTransport here, the reverse of the parameter order;
        // each setter writes only its own field, so this order has no effect on the result.
        this.setMaxTransportWeight(maxTransportW);
        this.setMinimizeTransportWeight(minimizeTransportW);
        this.setArrivalAfterDueTimeWeight(arrivalAfterDueTimeW);
        this.setArrivalBeforeReadyTimeWeight(arrivalBeforeReadyTimeW);
        this.setFinishedAfterDepotDueTimeWeight(finishedAfterDepotDueTimeW);
        this.setOnSameVechileWeight(onSameVechileW);
        this.setDeliveryBeforePickupWeight(deliveryBeforePickupW);
        this.setVehicleCapacityWeight(vehicleCapacityW);
    }

    /**
     * Takes plain integers. The first three become soft weights and the other seven hard weights,
     * each scaled by 1000.
     */
    @SuppressWarnings({"squid:S107"})
    public TransportConstraintConfiguration(int distanceToPreviousStandstillW,
                                            int distanceFromLastCustomerToDepotW,
                                            int minimizeTransportW,
                                            int maxTransportW,
                                            int arrivalAfterDueTimeW,
                                            int arrivalBeforeReadyTimeW,
                                            int finishedAfterDepotDueTimeW,
                                            int onSameVechileW,
                                            int deliveryBeforePickupW,
                                            int vehicleCapacityW) {

        // The scaling is done in int before widening to long, so each argument must stay within
        // ±2,147,483. Example: 5 becomes ofSoft(5000) or ofHard(5000).
        this(HardSoftScore.ofSoft(distanceToPreviousStandstillW * 1000),
                HardSoftScore.ofSoft(distanceFromLastCustomerToDepotW * 1000),
                HardSoftScore.ofSoft(minimizeTransportW * 1000),
                HardSoftScore.ofHard(maxTransportW* 1000),
                HardSoftScore.ofHard(arrivalAfterDueTimeW* 1000),
                HardSoftScore.ofHard(arrivalBeforeReadyTimeW* 1000),
                HardSoftScore.ofHard(finishedAfterDepotDueTimeW* 1000),
                HardSoftScore.ofHard(onSameVechileW* 1000),
                HardSoftScore.ofHard(deliveryBeforePickupW* 1000),
                HardSoftScore.ofHard(vehicleCapacityW* 1000));
    }

    public HardSoftScore getMinimizeTransportWeight() {
        return minimizeTransportWeight;
    }

    /**
     * Replaces the weight in place; overrides built earlier keep the old value, and the next call
     * to getConstraintWeightOverrides picks up the new one.
     */
    public void setMinimizeTransportWeight(HardSoftScore minimizeTransportWeight) {
        this.minimizeTransportWeight = minimizeTransportWeight;
    }

    public HardSoftScore getMaxTransportWeight() {
        return maxTransportWeight;
    }

    public void setMaxTransportWeight(HardSoftScore maxTransportWeight) {
        this.maxTransportWeight = maxTransportWeight;
    }

    public HardSoftScore getOnSameVechileWeight() {
        return onSameVechileWeight;
    }

    public void setOnSameVechileWeight(HardSoftScore onSameVechileWeight) {
        this.onSameVechileWeight = onSameVechileWeight;
    }

    /**
     * Reads deliveryBeforePickupWeight, the same field that setDeliveryBeforePickupWeight writes
     * and that the overrides map keys as deliveryBeforePickup.
     */
    public HardSoftScore getFdeliveryBeforePickupWeight() {
        return deliveryBeforePickupWeight;
    }

    public void setDeliveryBeforePickupWeight(HardSoftScore fdeliveryBeforePickupWeight) {
        this.deliveryBeforePickupWeight = fdeliveryBeforePickupWeight;
    }

    public HardSoftScore getVehicleCapacityWeight() {
        return vehicleCapacityWeight;
    }

    public void setVehicleCapacityWeight(HardSoftScore vehicleCapacityWeight) {
        this.vehicleCapacityWeight = vehicleCapacityWeight;
    }

    public HardSoftScore getDistanceToPreviousStandstillWeight() {
        return distanceToPreviousStandstillWeight;
    }

    public void setDistanceToPreviousStandstillWeight(HardSoftScore distanceToPreviousStandstillWeight) {
        this.distanceToPreviousStandstillWeight = distanceToPreviousStandstillWeight;
    }

    public HardSoftScore getDistanceFromLastCustomerToDepotWeight() {
        return distanceFromLastCustomerToDepotWeight;
    }

    public void setDistanceFromLastCustomerToDepotWeight(HardSoftScore distanceFromLastCustomerToDepotWeight) {
        this.distanceFromLastCustomerToDepotWeight = distanceFromLastCustomerToDepotWeight;
    }

    public HardSoftScore getArrivalAfterDueTimeWeight() {
        return arrivalAfterDueTimeWeight;
    }

    public void setArrivalAfterDueTimeWeight(HardSoftScore arrivalAfterDueTimeWeight) {
        this.arrivalAfterDueTimeWeight = arrivalAfterDueTimeWeight;
    }

    public HardSoftScore getArrivalBeforeReadyTimeWeight() {
        return arrivalBeforeReadyTimeWeight;
    }

    public void setArrivalBeforeReadyTimeWeight(HardSoftScore arrivalBeforeReadyTimeWeight) {
        this.arrivalBeforeReadyTimeWeight = arrivalBeforeReadyTimeWeight;
    }

    public HardSoftScore getFinishedAfterDepotDueTimeWeight() {
        return finishedAfterDepotDueTimeWeight;
    }

    public void setFinishedAfterDepotDueTimeWeight(HardSoftScore finishedAfterDepotDueTimeWeight) {
        this.finishedAfterDepotDueTimeWeight = finishedAfterDepotDueTimeWeight;
    }

    /**
     * The weights by the names of the constraints they weigh, as the solution hands them to the
     * solver.
     */
    public ConstraintWeightOverrides<HardSoftScore> getConstraintWeightOverrides() {
        // Map.of throws NullPointerException when any weight is null, so all ten must be set
        // before this runs. It also builds an immutable map and takes at most ten key-value pairs,
        // so an eleventh constraint would need Map.ofEntries. Each key must equal the name of the
        // constraint it weighs, character for character, or the weight is not matched to that
        // constraint.
        return ConstraintWeightOverrides.of(Map.of(
                "distanceToPreviousStandstill", distanceToPreviousStandstillWeight,
                "distanceFromLastCustomerToDepot", distanceFromLastCustomerToDepotWeight,
                "arrivalAfterDueTime", arrivalAfterDueTimeWeight,
                "arrivalBeforeReadyTime", arrivalBeforeReadyTimeWeight,
                "finishedAfterDepotDueTime", finishedAfterDepotDueTimeWeight,
                "minimizeTransport", minimizeTransportWeight,
                "maxTransport", maxTransportWeight,
                "onSameVechile", onSameVechileWeight,
                "deliveryBeforePickup", deliveryBeforePickupWeight,
                "vehicleCapacity", vehicleCapacityWeight));
    }

}

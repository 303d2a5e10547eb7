package dk.jalrolix.dispatch.planning.transport;

import ai.timefold.solver.core.api.domain.constraintweight.ConstraintConfiguration;
import ai.timefold.solver.core.api.domain.constraintweight.ConstraintWeight;
import ai.timefold.solver.core.api.score.buildin.hardsoftlong.HardSoftLongScore;

@ConstraintConfiguration
public class TransportConstraintConfiguration {
    /**
     * The weights are stored as full HardSoftLongScore values, so the first constructor can set
     * both levels for any constraint.
     */
    @ConstraintWeight("distanceToPreviousStandstill")
    private HardSoftLongScore distanceToPreviousStandstillWeight;
    @ConstraintWeight("distanceFromLastCustomerToDepot")
    private HardSoftLongScore distanceFromLastCustomerToDepotWeight;
    @ConstraintWeight("arrivalAfterDueTime")
    private HardSoftLongScore arrivalAfterDueTimeWeight;
    @ConstraintWeight("arrivalBeforeReadyTime")
    private HardSoftLongScore arrivalBeforeReadyTimeWeight;
    @ConstraintWeight("finishedAfterDepotDueTime")
    private HardSoftLongScore finishedAfterDepotDueTimeWeight;
    @ConstraintWeight("minimizeTransport")
    private HardSoftLongScore minimizeTransportWeight;
    @ConstraintWeight("maxTransport")
    private HardSoftLongScore maxTransportWeight;
    @ConstraintWeight("onSameVechile")
    private HardSoftLongScore onSameVechileWeight;
    @ConstraintWeight("deliveryBeforePickup")
    private HardSoftLongScore deliveryBeforePickupWeight;
    @ConstraintWeight("vehicleCapacity")
    private HardSoftLongScore vehicleCapacityWeight;

    /**
     * The parameter order differs from the field order: minimizeTransport comes before
     * maxTransport, and both come before the arrival weights. Callers must follow this order. The
     * annotation silences the static-analysis warning about parameter count.
     */
    @SuppressWarnings({"squid:S107"})
    public TransportConstraintConfiguration(HardSoftLongScore distanceToPreviousStandstillW,
                                            HardSoftLongScore distanceFromLastCustomerToDepotW,
                                            HardSoftLongScore minimizeTransportW,
                                            HardSoftLongScore maxTransportW,
                                            HardSoftLongScore arrivalAfterDueTimeW,
                                            HardSoftLongScore arrivalBeforeReadyTimeW,
                                            HardSoftLongScore finishedAfterDepotDueTimeW,
                                            HardSoftLongScore onSameVechileW,
                                            HardSoftLongScore deliveryBeforePickupW,
                                            HardSoftLongScore vehicleCapacityW){
        this.setDistanceToPreviousStandstillWeight(distanceToPreviousStandstillW);
        this.setDistanceFromLastCustomerToDepotWeight(distanceFromLastCustomerToDepotW);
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
        this(HardSoftLongScore.ofSoft(distanceToPreviousStandstillW * 1000),
                HardSoftLongScore.ofSoft(distanceFromLastCustomerToDepotW * 1000),
                HardSoftLongScore.ofSoft(minimizeTransportW * 1000),
                HardSoftLongScore.ofHard(maxTransportW* 1000),
                HardSoftLongScore.ofHard(arrivalAfterDueTimeW* 1000),
                HardSoftLongScore.ofHard(arrivalBeforeReadyTimeW* 1000),
                HardSoftLongScore.ofHard(finishedAfterDepotDueTimeW* 1000),
                HardSoftLongScore.ofHard(onSameVechileW* 1000),
                HardSoftLongScore.ofHard(deliveryBeforePickupW* 1000),
                HardSoftLongScore.ofHard(vehicleCapacityW* 1000));
    }

    public HardSoftLongScore getMinimizeTransportWeight() {
        return minimizeTransportWeight;
    }

    public void setMinimizeTransportWeight(HardSoftLongScore minimizeTransportWeight) {
        this.minimizeTransportWeight = minimizeTransportWeight;
    }

    public HardSoftLongScore getMaxTransportWeight() {
        return maxTransportWeight;
    }

    public void setMaxTransportWeight(HardSoftLongScore maxTransportWeight) {
        this.maxTransportWeight = maxTransportWeight;
    }

    public HardSoftLongScore getOnSameVechileWeight() {
        return onSameVechileWeight;
    }

    public void setOnSameVechileWeight(HardSoftLongScore onSameVechileWeight) {
        this.onSameVechileWeight = onSameVechileWeight;
    }

    public HardSoftLongScore getFdeliveryBeforePickupWeight() {
        return deliveryBeforePickupWeight;
    }

    public void setDeliveryBeforePickupWeight(HardSoftLongScore fdeliveryBeforePickupWeight) {
        this.deliveryBeforePickupWeight = fdeliveryBeforePickupWeight;
    }

    public HardSoftLongScore getVehicleCapacityWeight() {
        return vehicleCapacityWeight;
    }

    public void setVehicleCapacityWeight(HardSoftLongScore vehicleCapacityWeight) {
        this.vehicleCapacityWeight = vehicleCapacityWeight;
    }

    public HardSoftLongScore getDistanceToPreviousStandstillWeight() {
        return distanceToPreviousStandstillWeight;
    }

    public void setDistanceToPreviousStandstillWeight(HardSoftLongScore distanceToPreviousStandstillWeight) {
        this.distanceToPreviousStandstillWeight = distanceToPreviousStandstillWeight;
    }

    public HardSoftLongScore getDistanceFromLastCustomerToDepotWeight() {
        return distanceFromLastCustomerToDepotWeight;
    }

    public void setDistanceFromLastCustomerToDepotWeight(HardSoftLongScore distanceFromLastCustomerToDepotWeight) {
        this.distanceFromLastCustomerToDepotWeight = distanceFromLastCustomerToDepotWeight;
    }

    public HardSoftLongScore getArrivalAfterDueTimeWeight() {
        return arrivalAfterDueTimeWeight;
    }

    public void setArrivalAfterDueTimeWeight(HardSoftLongScore arrivalAfterDueTimeWeight) {
        this.arrivalAfterDueTimeWeight = arrivalAfterDueTimeWeight;
    }

    public HardSoftLongScore getArrivalBeforeReadyTimeWeight() {
        return arrivalBeforeReadyTimeWeight;
    }

    public void setArrivalBeforeReadyTimeWeight(HardSoftLongScore arrivalBeforeReadyTimeWeight) {
        this.arrivalBeforeReadyTimeWeight = arrivalBeforeReadyTimeWeight;
    }

    public HardSoftLongScore getFinishedAfterDepotDueTimeWeight() {
        return finishedAfterDepotDueTimeWeight;
    }

    public void setFinishedAfterDepotDueTimeWeight(HardSoftLongScore finishedAfterDepotDueTimeWeight) {
        this.finishedAfterDepotDueTimeWeight = finishedAfterDepotDueTimeWeight;
    }

}

package dk.jalrolix.dispatch.planning.transport;

/**
 * One transport: the pickup visit and the delivery visit of the same passengers, the number of
 * seats taken and the direct transport time between the two.
 */
public class TransportRide {

    private final TransportVisit pickupVisit;
    private final TransportVisit deliveryVisit;
    private final int size;
    private final int minimumDuration;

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

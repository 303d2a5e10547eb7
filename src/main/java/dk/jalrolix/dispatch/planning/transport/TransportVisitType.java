/*
 * Marks whether a visit is a ride's pickup or its delivery.
 */
package dk.jalrolix.dispatch.planning.transport;

public enum TransportVisitType {
    PICKUP, DELIVERY;
}

package dk.jalrolix.dispatch.gui.timerelation;

import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.version.TimedResource;

import java.util.List;

/**
 * The constraints of one slot, together with its {@link TimeRelationFulfillment} and the partner
 * visit it is fulfilled against.
 *
 * <p>{@code fulfillment} is {@code null} for an empty slot.
 */
public record TimeRelationSlotData(
        List<OwnedConstraint> constraints,
        TimeRelationFulfillment fulfillment,
        TimedResource partner) {

    /**
     * Whether this slot has no fulfillment.
     */
    public boolean isEmpty() {
        // Constraints are not consulted, so a slot that has constraints but no fulfillment counts
        // as empty.
        return fulfillment == null;
    }
}

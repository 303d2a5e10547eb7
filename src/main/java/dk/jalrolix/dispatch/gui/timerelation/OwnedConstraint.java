package dk.jalrolix.dispatch.gui.timerelation;

import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.version.TimedResource;

/**
 * A time-relation constraint paired with the {@link TimedResource} that owns it, which may be the
 * family head or one of its children.
 */
public record OwnedConstraint(TimeRelationConstraint constraint, TimedResource owner) {
}

package dk.jalrolix.dispatch.time.relation;

import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint.RelativeTo;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint.RequiredState;

/**
 * The positional relation slot a {@link TimeRelationConstraint} falls into (see
 * {@link #fits(TimeRelationConstraint)}). {@link #dual()} gives the slot as seen from
 * the other end of the relation.
 */
public enum TimeRelationSlot {
	/**
	 * Relative to start, required completed, latest at most 0.
	 */
	Before,

	/**
	 * Relative to end, required initiated, earliest at least 0.
	 */
	After,

	/**
	 * Coinciding starts.
	 */
	CoStart,

	/**
	 * Coinciding ends.
	 */
	CoEnd,

	/**
	 * Neither earliest nor latest bound set.
	 */
	Containment;

	/**
	 * The slot implied by the bounds of {@code constraint}, or {@code null} for a
	 * constraint that fits no slot.
	 */
	public static TimeRelationSlot fits(TimeRelationConstraint constraint) {
		// A constraint with both bounds open is Containment, whatever its relativeTo and
		// requiredState.
		if (constraint.isContained()) {
			return Containment;
		}
		RelativeTo relativeTo = constraint.getRelativeTo();
		if (relativeTo == RelativeTo.Start) {
			if (constraint.isSameStartTime()) {
				return CoStart;
			}
			// A negative latest still fits Before, for example -5. A positive latest fits no slot.
			if (constraint.getRequiredState() == RequiredState.Completed && constraint.getLatest() != null
					&& constraint.getLatest() <= 0) {
				return Before;
			}
		}
		// A null relativeTo fits no slot unless both bounds are open.
		if (relativeTo == RelativeTo.End) {
			if (constraint.isSameEndTime()) {
				return CoEnd;
			}
			// Any non-negative earliest fits After, for example 10. A negative earliest fits no
			// slot.
			if (constraint.getRequiredState() == RequiredState.Initiated && constraint.getEarliest() != null
					&& constraint.getEarliest() >= 0) {
				return After;
			}
		}
		return null; // fits no slot
	}

	/**
	 * The dual slot: {@code Before} and {@code After} swap; co-start, co-end and
	 * containment are self-dual.
	 */
	public TimeRelationSlot dual() {
		// Applying dual twice always returns the original slot.
		switch (this) {
		case Before:
			return After;
		case After:
			return Before;
		case CoStart:
		case CoEnd:
		case Containment:
		default:
			return this;
		}
	}
}

package dk.jalrolix.dispatch.time.relation;

import dk.jalrolix.dispatch.version.ResourceReference;

import java.util.Map;
import java.util.Objects;

/**
 * One side of a time relation, either demander or fulfiller, on a referenced resource. It is
 * identified by a constraint id, by a slot, or by both.
 */
public class TimeRelationFulfillment extends ResourceReference {

	public static enum Part {
		Demander, Fulfiller
	}

	public static boolean isDemander(TimeRelationFulfillment f) {
		return f.getPart() == Part.Demander;
	}

	public static boolean isFulfiller(TimeRelationFulfillment f) {
		return f.getPart() == Part.Fulfiller;
	}

	private final String constraintId;
	/**
	 * The {@link TimeRelationSlot relation slot} this instance is about, or
	 * {@code null} for a constraint-id instance. On a fulfiller it is held in the
	 * fulfiller's frame (see {@link #occupiedSlot()}).
	 */
	private final TimeRelationSlot slot;

	private final Part part;
	private final TimeRelationType type;

	public TimeRelationFulfillment(ResourceReference rr) {
		this(rr.getReferenceId(), rr.getProperties());
	}

	/**
	 * "part" is required: valueOf throws when it is missing or unknown.
	 */
	private TimeRelationFulfillment(String referenceId, Map<String, String> properties) {
		super(referenceId, properties);
		this.constraintId = properties.get("constraintId");
		this.slot = properties.get("slot") != null ? TimeRelationSlot.valueOf(properties.get("slot")) : null;
		this.part = Part.valueOf(properties.get("part"));
		this.type = TimeRelationType.getType(properties.get("type"));
	}

	// Primary constructor: an optional constraintId together with an optional slot.
	private TimeRelationFulfillment(String referenceId, String constraintId, TimeRelationSlot slot, Part part,
			TimeRelationType type) {
		// constraintId and slot are each optional and written only when non-null, so reading back
		// yields null again. part must be non-null.
		super(referenceId);
		this.constraintId = constraintId;
		this.slot = slot;
		this.part = part;
		this.type = type;
		if (constraintId != null) {
			properties.put("constraintId", constraintId);
		}
		if (slot != null) {
			properties.put("slot", slot.name());
		}
		properties.put("part", part.name());

		if (type != null && !type.isDefault()) {
			properties.put("type", type.name());
		}
	}

	/** Instance without a slot, identified only by the constraint it fulfills. */
	public TimeRelationFulfillment(String referenceId, String constraintId, Part part) {
		this(referenceId, constraintId, null, part, TimeRelationType.Default);
	}
	
	public TimeRelationFulfillment(String referenceId, String constraintId, Part part, TimeRelationType type) {
		this(referenceId, constraintId, null, part, type);
	}

	/**
	 * Slot-based instance: carries no constraint id, only the {@link TimeRelationSlot slot}.
	 */
	public TimeRelationFulfillment(String referenceId, TimeRelationSlot slot, Part part) {
		this(referenceId, null, slot, part, TimeRelationType.Default);
	}

	public TimeRelationFulfillment(String referenceId, TimeRelationSlot slot, Part part, TimeRelationType type) {
		this(referenceId, null, slot, part, type);
	}

	public TimeRelationFulfillment withReferenceId(String referenceId) {
		// Keeps every other field, so only the reference id changes.
		return new TimeRelationFulfillment(referenceId, constraintId, slot, part, type);
	}

	public Part getPart() {
		return part;
	}

	/** Id of the fulfilled constraint; {@code null} for a slot-based instance. */
	public String getConstraintId() {
		return constraintId;
	}

	/**
	 * The instance's {@link TimeRelationSlot relation slot}, or {@code null}
	 * for a constraint-id instance.
	 */
	public TimeRelationSlot getSlot() {
		return slot;
	}

	/**
	 * True for a slot-based instance, i.e. one that carries a
	 * {@link #getSlot() slot}.
	 */
	public boolean hasSlot() {
		return slot != null;
	}

	/**
	 * Key identifying a relation group: the constraint id for an instance without a
	 * slot, otherwise the order-independent pair of {@code ownerId} and the reference
	 * id, followed by the slot.
	 */
	public String relationGroupKey(String ownerId) {
		if (slot == null) {
			// Instances without a slot key on the constraint id.
			return constraintId;
		}
		String other = getReferenceId();
		// Order-independent so both directions give the same key.
		String pair = ownerId.compareTo(other) <= 0 ? ownerId + "|" + other : other + "|" + ownerId;
		return pair + "|" + slot;
	}

	/**
	 * The slot in the demander's frame: a demander's own slot, or a fulfiller's slot
	 * {@linkplain TimeRelationSlot#dual dualized}; {@code null} without a slot.
	 */
	public TimeRelationSlot occupiedSlot() {
		// For example, a fulfiller holding Before occupies After in the demander's frame.
		return slot == null ? null : (isDemander(this) ? slot : slot.dual());
	}

	/**
	 * True if this instance is a fulfiller carrying the same {@link TimeRelationSlot}
	 * and the same constraint id as {@code demand}.
	 */
	public boolean fulfills(TimeRelationFulfillment demand) {
		// Compares the stored slots, not occupiedSlot(). The part of demand is not checked.
		return isFulfiller(this) && slot == demand.slot && Objects.equals(constraintId, demand.getConstraintId());
	}

	/**
	 * True if this instance realizes {@code constraint}: slot instances match by the
	 * slot the constraint fits, others by constraint id.
	 */
	public boolean covers(TimeRelationConstraint constraint) {
		// fits() returns null for a constraint outside every slot. Since slot is non-null here,
		// such a constraint is never covered.
		if (slot != null) {
			// Slot instance: slot identity must agree.
			return slot == TimeRelationSlot.fits(constraint);
		}
		// Constraint-id instance: matches by constraint id.
		return Objects.equals(constraintId, constraint.getId());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((constraintId == null) ? 0 : constraintId.hashCode());
		result = prime * result + ((slot == null) ? 0 : slot.hashCode());
		result = prime * result + ((part == null) ? 0 : part.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Exact class comparison, so an instance of a subclass never equals an instance of this
		// class.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		TimeRelationFulfillment other = (TimeRelationFulfillment) obj;
		return Objects.equals(getReferenceId(), other.getReferenceId()) 
				&& part == other.part
				&& slot == other.slot
				&& type == other.type
				&& Objects.equals(constraintId, other.constraintId);
	}

	/**
	 * @return TimeRelationType semantics information for the instance
	 */
	public TimeRelationType getType() {
		return type;
	}
}

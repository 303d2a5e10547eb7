package dk.jalrolix.dispatch.time.relation;

import dk.jalrolix.dispatch.version.ResourceReference;

import java.util.HashMap;
import java.util.Map;

/**
 * A time relation constraint kept in the string properties of a resource reference. The fields
 * mirror those properties, so a constraint can be rebuilt from its properties alone.
 */
public class TimeRelationConstraint extends ResourceReference {

	public static final String SLOT_PROPERTY = "slot";
	public static final String ALLOWED_DEVIATION_PROPERTY = "allowedDeviation";

	public static enum RelativeTo {
		Start, End
	}

	public static enum RequiredState {
		Completed, Initiated
	}

	public static enum ReferenceType {
		Textual,
		ServiceAgreement,
		/**
		 * The constraint carries an explicit {@link TimeRelationSlot}
		 * (see {@link TimeRelationConstraint#SLOT_PROPERTY}).
		 */
		Slot,
	}

	protected RelativeTo relativeTo;
	protected RequiredState requiredState;
	protected ReferenceType referenceType;

	/**
	 * A null bound means that side is open. Both null is what fits() treats as Containment.
	 */
	protected Integer earliest, latest;

	private String description;

	private String id;
	private TimeRelationType type;

	private TimeRelationSlot slot;

	/**
	 * relativeTo and requiredState stay null when absent. referenceType is required: valueOf
	 * throws when it is missing or is not an enum name.
	 */
	public TimeRelationConstraint(ResourceReference rr) {
		super(rr.getReferenceId(), rr.getProperties());
		id = properties.get("id");
		// Optional explicit slot; null when the property is absent.
		slot = properties.containsKey(SLOT_PROPERTY) ? TimeRelationSlot.valueOf(properties.get(SLOT_PROPERTY))
				: null;

		if (properties.containsKey("relativeTo")) {
			relativeTo = RelativeTo.valueOf(properties.get("relativeTo"));
		}

		if (properties.containsKey("requiredState")) {
			requiredState = RequiredState.valueOf(properties.get("requiredState"));
		}
		referenceType = ReferenceType.valueOf(properties.get("referenceType"));
		// Bound text that is not an integer throws NumberFormatException.
		earliest = intOrNull(properties.get("earliest"));
		latest = intOrNull(properties.get("latest"));
		description = properties.get("description");
		type =TimeRelationType.getType(properties.get("type"));

	}

	/**
	 * Keeps an absent value as null so an open bound stays distinct from 0.
	 */
	private Integer intOrNull(String value) {
		return value != null ? Integer.parseInt(value) : null;
	}

	/**
	 * relativeTo, requiredState and referenceType must be non-null, because name() is called on
	 * each.
	 */
	private TimeRelationConstraint(String id, String referenceId, RelativeTo relativeTo, RequiredState requiredState,
			Integer earliest, Integer latest, ReferenceType referenceType, String description) {
		super(referenceId);
		this.id = id;
		this.relativeTo = relativeTo;
		this.requiredState = requiredState;
		this.earliest = earliest;
		this.latest = latest;
		this.referenceType = referenceType;
		this.description = description;

		properties.put("id", id);
		properties.put("relativeTo", relativeTo.name());
		properties.put("requiredState", requiredState.name());
		properties.put("referenceType", referenceType.name());
		// An open bound is stored as a null value. intOrNull turns it back into null when the
		// constraint is rebuilt from its properties.
		properties.put("earliest", earliest != null ? Integer.toString(earliest) : null);
		properties.put("latest", latest != null ? Integer.toString(latest) : null);
		properties.put("description", description);

	}

	/**
	 * "type" is written only for a non-default type. A default type leaves no property, and
	 * reading back passes null to TimeRelationType.getType.
	 */
	public TimeRelationConstraint(String id, String referenceId, RelativeTo relativeTo, RequiredState requiredState,
			Integer earliest, Integer latest, ReferenceType referenceType, String description,
			TimeRelationType type) {

		this(id, referenceId, relativeTo, requiredState, earliest, latest, referenceType, description);
		this.type = type;

		if (type != null && !type.isDefault()) {
			properties.put("type", type.name());
		}
	}

	/**
	 * Build a constraint whose bounds match the given {@link TimeRelationSlot}.
	 * 
	 * @param slot          the slot to author the constraint for.
	 * @param id            constraint id (copied to the {@code id} property).
	 * @param referenceId   resource reference id.
	 * @param referenceType the {@code referenceType} to stamp.
	 */
	public static TimeRelationConstraint forSlot(TimeRelationSlot slot, String id, String referenceId,
			ReferenceType referenceType, String description, TimeRelationType type) {
		// Each branch picks bounds that fits() maps back to the same slot. For example, Start,
		// Completed, latest 0 gives Before. The result carries no slot property, so getSlot() is
		// null until withSlot is used.
		TimeRelationConstraint constraint;
		switch (slot) {
		case Before:
			constraint = new TimeRelationConstraint(id, referenceId, RelativeTo.Start, RequiredState.Completed, null, 0,
					referenceType, description, type);
			break;
		case After:
			constraint = new TimeRelationConstraint(id, referenceId, RelativeTo.End, RequiredState.Initiated, 0, null,
					referenceType, description, type);
			break;
		case CoStart:
			constraint = new TimeRelationConstraint(id, referenceId, RelativeTo.Start, RequiredState.Initiated, 0, 0,
					referenceType, description, type);
			break;
		case CoEnd:
			constraint = new TimeRelationConstraint(id, referenceId, RelativeTo.End, RequiredState.Completed, 0, 0,
					referenceType,description, type);
			break;
		case Containment:
			constraint = new TimeRelationConstraint(id, referenceId, RelativeTo.Start, RequiredState.Initiated, null,
					null, referenceType, description, type);
			break;
		default:
			// Guards any slot without a branch. A null slot throws NullPointerException at the
			// switch.
			throw new IllegalArgumentException("Cannot author a constraint for slot " + slot);
		}
		return constraint;
	}

	public String getId() {
		return id;
	}

	/** The explicit slot, or {@code null} when none is set. */
	public TimeRelationSlot getSlot() {
		return slot;
	}

	/**
	 * True if this constraint carries the {@link ReferenceType#Slot Slot} reference
	 * type. Distinct from {@link #getSlot()}.
	 */
	public boolean isSlotConstraint() {
		return referenceType == ReferenceType.Slot;
	}

	/**
	 * Copy of this constraint with the explicit slot added and the reference type
	 * set to {@link ReferenceType#Slot Slot}.
	 */
	public TimeRelationConstraint withSlot(TimeRelationSlot slot) {
		// Works on a copy of the map so this constraint's properties stay unchanged. Rebuilding
		// through the reference constructor re-reads every field from the copy.
		java.util.Map<String, String> copy = new java.util.HashMap<>(getProperties());
		copy.put(SLOT_PROPERTY, slot.name());
		// The annotated constraint becomes a Slot constraint.
		copy.put("referenceType", ReferenceType.Slot.name());
		return new TimeRelationConstraint(new ResourceReference(getReferenceId(), copy));
	}

	public RelativeTo getRelativeTo() {
		return relativeTo;
	}

	public RequiredState getRequiredState() {
		return requiredState;
	}

	public ReferenceType getReferenceType() {
		return referenceType;
	}

	/**
	 * True for {@link ReferenceType#Textual} and {@link ReferenceType#Slot} constraints;
	 * false for {@link ReferenceType#ServiceAgreement}.
	 */
	public boolean isFulfillableByAnyVisit() { 
		return referenceType == ReferenceType.Textual || referenceType == ReferenceType.Slot; 
	}

	/**
	 * True if this constraint demands coinciding <em>starts</em>: relative to start,
	 * initiated, with earliest and latest both 0.
	 */
	public boolean isSameStartTime() {
		// Null checks come before the == 0 comparisons; unboxing a null Integer would throw
		// NullPointerException.
		return relativeTo == RelativeTo.Start 
				&& requiredState == RequiredState.Initiated
				&& getEarliest() != null && getEarliest() == 0 
				&& getLatest() != null && getLatest() == 0;
	}
	
	/**
	 * True if this constraint demands coinciding <em>ends</em>: relative to end,
	 * completed, with earliest and latest both 0.
	 */
	public boolean isSameEndTime() {
		return relativeTo == RelativeTo.End 
				&& requiredState == RequiredState.Completed 
				&& getEarliest() != null && getEarliest() == 0 
				&& getLatest() != null && getLatest() == 0;
	}

	/**
	 * True if the constraint is a <em>Containment</em> constraint: both earliest and
	 * latest are open.
	 */
	public boolean isContained() {
		// Only both bounds open counts; one open bound is not containment.
		return getEarliest() == null && getLatest() == null;
	}

	/**
	 * The optional allowed deviation, read from the {@link #ALLOWED_DEVIATION_PROPERTY}
	 * property. {@code null} when not declared.
	 */
	public Integer getAllowedDeviation() {
		// Parsed on every call. A non-integer value throws NumberFormatException.
		return intOrNull(getProperty(ALLOWED_DEVIATION_PROPERTY));
	}

	public Integer getEarliest() {
		return earliest;
	}

	public Integer getLatest() {
		return latest;
	}

	public String getDecription() {
		return description;
	}

	public TimeRelationType getType() {
		return type;
	}

	@Override
	public String toString() {
		return getId() + ": " + description;
	}
}

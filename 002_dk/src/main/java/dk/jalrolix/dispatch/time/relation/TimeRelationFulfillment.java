/*
 * Records that the referenced resource takes part in a time relation constraint, identified by
 * constraintId, either as the demanding side or the fulfilling side, with a relation type.
 * Instances are parsed from a reference's properties or built from values that are mirrored into
 * the properties. Equality and hashing use only constraintId, part and type, so the referenced id
 * and other properties do not tell instances apart in sets.
 */
package dk.jalrolix.dispatch.time.relation;

import dk.jalrolix.dispatch.version.ResourceReference;

import java.util.Map;
import java.util.Objects;

public class TimeRelationFulfillment extends ResourceReference {

    private final String constraintId;

    private final Part part;

    private final TimeRelationType type;

    public enum Part {
        Demander, Fulfiller
    }

    public static boolean isDemander(TimeRelationFulfillment f) {
        return f.getPart() == Part.Demander;
    }

    public static boolean isFulfiller(TimeRelationFulfillment f) {
        return f.getPart() == Part.Fulfiller;
    }

    public TimeRelationFulfillment(ResourceReference rr) {
        this(rr.getReferenceId(), rr.getProperties());
    }

    /**
     * part is required: a missing or unknown name makes valueOf throw. An absent or unknown type
     * becomes Default.
     */
    private TimeRelationFulfillment(String referenceId, Map<String, String> properties) {
        super(referenceId, properties);

        this.constraintId = properties.get("constraintId");
        this.part = Part.valueOf(properties.get("part"));
        this.type = TimeRelationType.getType(properties.get("type"));
    }

    public TimeRelationFulfillment(String referenceId, String constraintId, Part part) {
        super(referenceId);

        this.constraintId = constraintId;
        this.part = part;
        // No "type" property is written, and parsing that back also gives Default.
        this.type = TimeRelationType.Default;

        this.properties.put("constraintId", constraintId);
        this.properties.put("part", part.name());
    }

    public TimeRelationFulfillment(String referenceId, String constraintId, Part part, TimeRelationType type) {
        this(referenceId, constraintId, part);
        this.properties.put("type", type.name());
    }

    public Part getPart() {
        return this.part;
    }

    public String getConstraintId() {
        return constraintId;
    }

    /**
     * Only the receiver's part is checked, not the demand's. Two null constraint ids count as
     * matching.
     */
    public boolean fulfills(TimeRelationFulfillment demand) {
        return isFulfiller(this) && Objects.equals(demand.getConstraintId(), this.getConstraintId());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((constraintId == null) ? 0 : constraintId.hashCode());
        result = prime * result + ((part == null) ? 0 : part.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TimeRelationFulfillment))
            return false;
        TimeRelationFulfillment other = (TimeRelationFulfillment) obj;
        return this.part == other.part && Objects.equals(this.constraintId, other.constraintId) && this.type == other.type;
    }

    public TimeRelationType getType() { return type; }
}

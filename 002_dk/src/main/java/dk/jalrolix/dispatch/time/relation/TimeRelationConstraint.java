/*
 * Represents a timing requirement against the referenced resource, held both as typed fields and
 * as string entries in the inherited properties map. One constructor parses an existing
 * reference's properties. The others take typed values and write matching properties, so the
 * result can be parsed again into an equivalent constraint.
 */
package dk.jalrolix.dispatch.time.relation;

import dk.jalrolix.dispatch.version.ResourceReference;

public class TimeRelationConstraint extends ResourceReference {

    public enum RelativeTo {Start, End}

    public enum RequiredState {Completed, Initiated}

    public enum ReferenceType {Textual, ServiceAgreement, ServiceVisit}

    protected RelativeTo relativeTo;
    protected RequiredState requiredState;
    protected ReferenceType referenceType;
    /**
     * These are minute offsets from the reference point. Null means no bound on that side, and a
     * negative value means before the point.
     */
    protected Integer earliest;
    protected Integer latest;
    private String description;

    private String id;

    private TimeRelationType type;

    /**
     * relativeTo and requiredState stay null when absent, but referenceType is required: a missing
     * or unknown name makes valueOf throw. A non-numeric earliest or latest throws
     * NumberFormatException. An absent or unknown type becomes Default.
     */
    public TimeRelationConstraint(ResourceReference rr) {

        super(rr.getReferenceId(), rr.getProperties());
        // Reads go through the properties map that the super call set up.
        this.id = this.properties.get("id");

        if (properties.containsKey("relativeTo"))
            this.relativeTo = RelativeTo.valueOf(this.properties.get("relativeTo"));

        if (properties.containsKey("requiredState"))
            this.requiredState = RequiredState.valueOf(this.properties.get("requiredState"));

        this.referenceType = ReferenceType.valueOf(this.properties.get("referenceType"));
        this.earliest = intOrNull(this.properties.get("earliest"));
        this.latest = intOrNull(this.properties.get("latest"));
        this.description = this.properties.get("description");
        this.type = TimeRelationType.getType(this.properties.get("type"));
    }

    private Integer intOrNull(String s) {
        return s != null ? Integer.valueOf(Integer.parseInt(s)) : null;
    }

    /**
     * relativeTo, requiredState and referenceType must be non-null because name() is called on
     * them. Null bounds or a null description are stored as null map values. The type field is not
     * set here and stays null.
     */
    public TimeRelationConstraint(String id, String referenceId,
                                  RelativeTo relativeTo, RequiredState requiredState,
                                  Integer earliest, Integer latest, ReferenceType referenceType, String description) {

        super(referenceId);
        this.id = id;
        this.relativeTo = relativeTo;
        this.requiredState = requiredState;
        this.earliest = earliest;
        this.latest = latest;
        this.referenceType = referenceType;
        this.description = description;

        this.properties.put("id", id);
        this.properties.put("relativeTo", relativeTo.name());
        this.properties.put("requiredState", requiredState.name());
        this.properties.put("referenceType", referenceType.name());
        this.properties.put("earliest", earliest != null ? Integer.toString(earliest) : null);
        this.properties.put("latest", latest != null ? Integer.toString(latest) : null);
        this.properties.put("description", description);
    }


    public TimeRelationConstraint(String id, String referenceId,
                                  RelativeTo relativeTo, RequiredState requiredState,
                                  Integer earliest, Integer latest, ReferenceType referenceType, String description,
                                  TimeRelationType type) {

        this(id, referenceId, relativeTo, requiredState, earliest, latest, referenceType, description);
        this.type = type;
        // Only a non-default type is written, so a reference built with Default or null parses
        // back to Default.
        if (type != null && !type.isDefault())
            this.properties.put("type", type.name());
    }


    public String getId() {
        return this.id;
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

package dk.jalrolix.dispatch.time.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.stream.Collectors;

/**
 * Property attributed displaying all the time relation constraints of a resource.
 * @param <R> The class of the resource containing the constraints.
 */
public class TimeRelationConstraintAttribute<R extends AbstractResource> extends PropertyAttribute implements PropertyAttributeInterface {

    /** The identifier of this attribute. */
    public static final String DEFAULT_ID = "timeRelationConstraint";

    /** The resource provider. */
    private ResourceProvider<R> resourceService;

    /** The time relation utility class. */
    private TimeRelationUtil<R> timeRelationUtil;

    /** The service agreement provider. */
    private ResourceProvider<ServiceAgreement> serviceAgreementProvider;

    /**
     * Creates a time relation constraint attribute.
     * @param resourceService The resource provider.
     */
    public TimeRelationConstraintAttribute(ResourceProvider<R> resourceService, TimeRelationUtil<R> timeRelationUtil, ResourceProvider<ServiceAgreement> serviceAgreementProvider) {
        // The display id differs in case from DEFAULT_ID.
        super(DEFAULT_ID, "timerelationconstraint", false);
        this.resourceService = resourceService;
        this.timeRelationUtil = timeRelationUtil;
        this.serviceAgreementProvider = serviceAgreementProvider;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object getAttribute(AbstractResource resource) {

        // The unchecked cast requires the resource to be of type R. Constraints are joined with
        // ",", and an empty list gives "".
        return timeRelationUtil.getTimeRelationConstraints((R) resource).stream().map(this::getTimeRelationConstraint)
                .collect(Collectors.joining(","));
    }

    /**
     * Gets the display text of the supplied time relation constraint, seen from the demander.
     * @param tr the time relation constraint
     * @return the display text
     */
    public String getTimeRelationConstraint(TimeRelationConstraint tr) {
        // From the demander side no constraint owner is needed, so null is passed.
        return getTimeRelationConstraint(tr, TimeRelationFulfillment.Part.Demander, null);
    }

    protected String getName(TimeRelationConstraint tr) {
        // "?" is shown when the referenced service agreement is not found.
        ServiceAgreement r = serviceAgreementProvider.getResource(tr.getReferenceId());
        return r != null ? r.toString() : "?";
    }

    /**
     * Gets the display name of the supplied time relation constrainsts.
     * @param tr               the time relation
     * @param part             the part of the resource containing the time relation
     * @param constraintOwner  the constraint owner of the part containing the time relation
     * @return the display name
     */
    public String getTimeRelationConstraint(TimeRelationConstraint tr, TimeRelationFulfillment.Part part, String constraintOwner) {
        StringBuilder s = new StringBuilder();
        String from;
        String to;
        // From the demander side the text reads "reference → this visit". From the other side it
        // reads "this visit → constraint owner", looked up by constraintOwner.
        if (part == TimeRelationFulfillment.Part.Demander) {
            if (tr.isFulfillableByAnyVisit()) {
                from = getAnyResourceText();
            } else {
                // Resource names are escaped because they are inserted into HTML markup.
                from = escapeHtml(getName(tr));
            }
            to = "dette besøg";
        } else {
            R r = resourceService.getResource(constraintOwner);
            from = "Dette besøg";
            to = r != null ? escapeHtml(r.toString()) : "?";
        }
        s.append("<b>" + from + "</b> skal ");
        if (tr.isContained()) {
            s.append(" være indeholdt i <b>" + to + "</b>");
        } else {
            // The translation key has the form "RequiredState.<enum name>".
            s.append(translate(TimeRelationConstraint.RequiredState.class.getSimpleName()
                    + "." + tr.getRequiredState().name()));
            if (tr.isSameStartTime()) {
                s.append(" samtidig med ");
            } else if (tr.isSameEndTime()) {
                s.append(" afsluttes samtidig med ");
            } else {
                // Only the sizes of the bounds are printed. A negative bound turns the wording to
                // "før". Example: earliest -30 and latest -10 give " tidligst 30 og senest 10 min.
                // før".
                boolean before = false;
                if (tr.getEarliest() != null) {
                    s.append(" tidligst ");
                    s.append(Math.abs(tr.getEarliest()));
                    before |= tr.getEarliest() < 0;
                }
                if (tr.getEarliest() != null && tr.getLatest() != null) {
                    s.append(" og");
                }
                if (tr.getLatest() != null) {
                    s.append(" senest ");
                    s.append(Math.abs(tr.getLatest()));
                    before |= tr.getLatest() < 0;
                }
                // Without any bound " min." is left out, but " efter" is still appended.
                if (tr.getEarliest() != null || tr.getLatest() != null) {
                    s.append(" min.");
                }
                s.append(before ? " før" : " efter");
            }
            s.append(" <b>" + to + "</b> ");
            s.append(translate(TimeRelationConstraint.RelativeTo.class.getSimpleName()
                    + "." + tr.getRelativeTo().name()));
        }
        // The free-text description is escaped before it is added to the HTML.
        if (tr.getDecription() != null && !tr.getDecription().isEmpty()) {
            s.append(": ");
            s.append("\u270e ");
            s.append(escapeHtml(tr.getDecription()));
        }
        return s.toString();
    }

    /**
     * Null gives null. Only the five HTML-significant characters are replaced, and everything else
     * passes through unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '&' -> b.append("&amp;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&#39;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    private String getAnyResourceText() {
        return translate("ANYTIMERELATION");
    }

    /**
     * Gets a short description of the provided time relation constraint:
     * the name of the referenced resource, followed by its note if present.
     * @param timeRelationConstraint the time relation constraint
     * @return a short description of the time relation constraint
     */
    public String getShortDescription(TimeRelationConstraint timeRelationConstraint) {
        if (timeRelationConstraint.isFulfillableByAnyVisit()) {
            return getAnyResourceText();
        }
        String description = getName(timeRelationConstraint);
        // The note is read from a copy of the constraint. Neither the name nor the note is
        // HTML-escaped here, so the result is plain text.
        String note = new TimeRelationConstraint(timeRelationConstraint).getDecription();
        if (note != null && !note.isBlank()) {
            description += ": " + note;
        }
        return description;
    }

}

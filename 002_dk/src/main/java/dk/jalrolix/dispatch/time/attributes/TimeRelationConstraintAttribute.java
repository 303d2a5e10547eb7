/*
 * Builds Danish HTML sentences that describe the time relation constraints attached to a resource,
 * and exposes them as a property attribute. getAttribute asks TimeRelationUtil for the resource's
 * constraints, renders each one from the demander's side, and joins the results with commas. Each
 * sentence combines resource names looked up through the ResourceProvider, a translated required
 * state, an offset phrase, a translated reference point and an optional note. Names and notes are
 * HTML-escaped.
 */
package dk.jalrolix.dispatch.time.attributes;

import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.stream.Collectors;

public class TimeRelationConstraintAttribute<R extends AbstractResource> extends PropertyAttribute implements PropertyAttributeInterface {
    public static final String DEFAULT_ID = "timeRelationConstraint";

    private ResourceProvider<R> resourceService;
    private TimeRelationUtil<R> timeRelationUtil;

    public TimeRelationConstraintAttribute(ResourceProvider<R> resourceService, TimeRelationUtil<R> timeRelationUtil) {
        super(DEFAULT_ID, "timerelationconstraint", false);
        this.resourceService = resourceService;
        this.timeRelationUtil = timeRelationUtil;
    }

    @Override
    public Object getAttribute(AbstractResource p) {
        // The cast to R is unchecked. An empty constraint set yields an empty string.
        return timeRelationUtil.getTimeRelationConstraints((R) p).stream()
                .map(this::getTimeRelationConstraint)
                .collect(Collectors.joining(","));
    }

    public String getTimeRelationConstraint(TimeRelationConstraint tr) {
        // In the demander view the referenced resource is the subject and the owner argument is
        // unused, so null is passed.
        return getTimeRelationConstraint(tr, TimeRelationFulfillment.Part.Demander, null);
    }


    public String getTimeRelationConstraint(TimeRelationConstraint tr, TimeRelationFulfillment.Part part, String constraintOwner) {
        StringBuilder s = new StringBuilder();
        String from;
        String to;

        // Any part other than Demander, including null, takes the owner branch. A resource that
        // the provider cannot find is shown as "?".
        if (part == TimeRelationFulfillment.Part.Demander) {
            R r = resourceService.getResource(tr.getReferenceId());
            from = r != null ? r.toString() : "?";
            to = "dette besøg";
        } else {
            R r = resourceService.getResource(constraintOwner);
            from = "Dette besøg";
            to = r != null ? r.toString() : "?";
        }
        s.append("<b>" + escapeHtml(from) + "</b> skal ");

        // The translation key is the enum's simple class name plus the constant, e.g.
        // "RequiredState.Completed".
        s.append(translate(TimeRelationConstraint.RequiredState.class.getSimpleName() + "." + tr.getRequiredState().name()));

        // When both bounds are exactly zero, the simultaneous phrase replaces the offsets. The
        // null checks guard the Integer unboxing.
        if (tr.getEarliest() != null && tr.getEarliest() == 0 && tr.getLatest() != null && tr.getLatest() == 0) {
            s.append(" samtidig med ");
        } else {
            // Offsets are printed as absolute values, and any negative bound switches the
            // direction word to " før". For example, earliest -30 and latest -10 give " tidligst
            // 30 og senest 10 min. før". When both bounds are null, only " efter" is appended.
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

            if (tr.getEarliest() != null || tr.getLatest() != null) {
                s.append(" min.");
            }

            s.append(before ? " før" : " efter");
        }

        s.append(" <b>" + escapeHtml(to) + "</b> ");
        // The reference point key takes the form "RelativeTo.Start".
        s.append(translate(TimeRelationConstraint.RelativeTo.class.getSimpleName() + "." + tr.getRelativeTo().name()));

        // The note is added only when it is non-empty. A note of only whitespace still appears
        // here, unlike in getShortDescription.
        if (tr.getDecription() != null && !tr.getDecription().isEmpty()) {
            s.append(": ");
            s.append("✎ ");
            s.append(escapeHtml(tr.getDecription()));
        }

        return s.toString();
    }

    /**
     * Replaces the five HTML-significant characters with entity references and copies every other
     * character unchanged.
     */
    private static String escapeHtml(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Yields the referenced resource's name, or "?", followed by ": note" when the note is not
     * blank. The note is read from a copy rebuilt from the constraint's properties.
     */
    public String getShortDescription(TimeRelationConstraint timeRelationConstraint) {
        R r = resourceService.getResource(timeRelationConstraint.getReferenceId());

        String description = r != null ? r.toString() : "?";

        String note = new TimeRelationConstraint(timeRelationConstraint).getDecription();
        if (note != null && !note.isBlank())
            description += ": " + note;

        return description;
    }

}

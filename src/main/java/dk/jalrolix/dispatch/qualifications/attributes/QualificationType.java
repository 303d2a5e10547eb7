/*
 * Exposes a qualification's type enum as display text under a configurable id, bound to the "type"
 * property.
 */
package dk.jalrolix.dispatch.qualifications.attributes;

import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

/**
 * Return the type property of the Qualification resource
 */
public class QualificationType extends AbstractPropertyAttribute<Qualification> {

    public static final String DEFAULT_ID = "qualificationType";
    
    public QualificationType() {
        this(DEFAULT_ID);
    }

    public QualificationType(String id) {
        super(id, "type");
    }

    @Override
    public Object getAttribute(Qualification qualification) {
        // The enum constant's name is passed through translate. A qualification without a "type"
        // property defaults to Soft, so this gives the translation of "Soft".
        return translate(qualification.getType().name());
    }
}

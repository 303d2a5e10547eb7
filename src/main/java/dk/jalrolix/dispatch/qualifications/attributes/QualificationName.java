/*
 * Exposes a qualification's name as the attribute "qualificationName", read straight from the
 * resource; the base is given only an id and no property key.
 */
package dk.jalrolix.dispatch.qualifications.attributes;

import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

/**
 * Retreive the Qualification name
 */
public class QualificationName extends AbstractResourceAttribute<Qualification> {

    public static final String DEFAULT_ID = "qualificationName";

    public QualificationName() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(Qualification qualification) {
        return qualification.getName();
    }

}

/*
 * Declares the qualification "category" attribute, using the same string as its id and property
 * key; it overrides nothing, so its value comes from the inherited property lookup.
 */
package dk.jalrolix.dispatch.qualifications.attributes;

import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

/**
 * Return the Qualification category property
 */
public class QualificationCategory extends AbstractPropertyAttribute<Qualification> {

    public static final String DEFAULT_ID = "category";
    
    public QualificationCategory() {
        super(DEFAULT_ID, DEFAULT_ID);
    }    
}

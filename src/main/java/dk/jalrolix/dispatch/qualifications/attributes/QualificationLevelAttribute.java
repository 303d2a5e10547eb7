/*
 * Shows a qualification's ordered level list as one string, under a configurable attribute id
 * bound to the "levels" property.
 */
package dk.jalrolix.dispatch.qualifications.attributes;

import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

/**
 * Return the Qualification levels as comma seperated value list
 */
public class QualificationLevelAttribute extends AbstractPropertyAttribute<Qualification> {

    public static final String DEFAULT_ID = "qualificationLevel";
    
    public QualificationLevelAttribute() {
        this(DEFAULT_ID);
    }

    public QualificationLevelAttribute(String id) {
        super(id, "levels");
    }

    @Override
    public Object getAttribute(Qualification qualification) {
        String result = "";
        for (String level : qualification.getLevels()) {
            // A separator is added before a level only once something has been written, so
            // ["Basic", "Expert"] gives "Basic, Expert" and an empty list gives "".
            if (result.length() > 0) {
                result += ", ";
            }
            result += level;
        }
        return result;
    }
}

/*
 * Shows the days property of a service agreement as an integer column.
 */
package dk.jalrolix.dispatch.sympa.attributes;

import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.version.AbstractResource;

/**
 * Read number of Days for a service agreement
 */
public class ServiceAgreementDays extends PropertyAttribute {
    public static final String DAYS_PROPERTY_ID = "days";
    public static final String DEFAULT_ID = "days";

    public ServiceAgreementDays() {
        super(DEFAULT_ID, DAYS_PROPERTY_ID, false);
    }

    /**
     * Reports Integer as the value type, which matches what getAttribute returns.
     */
    public Class<?> getAttributeClass() {
        return Integer.class;
    }

    @Override
    public Integer getAttribute(AbstractResource sa) {
        return getDays(sa);
    }

    /**
     * Falls back to 1 unless the property is all digits: "5" gives 5, while "5 days" or a missing
     * value gives 1.
     */
    public static int getDays(AbstractResource sa) {
        String s = sa.getProperty(DAYS_PROPERTY_ID);
        return s != null && s.matches("\\d+") ?
            Integer.parseInt(s) : 1;
    }
}

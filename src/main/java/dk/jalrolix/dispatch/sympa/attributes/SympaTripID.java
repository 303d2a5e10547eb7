/*
 * Shows the trip property, padding numeric values to two digits.
 */
package dk.jalrolix.dispatch.sympa.attributes;

import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.sympa.Sympa;
import dk.jalrolix.dispatch.version.AbstractResource;

public class SympaTripID extends PropertyAttribute {

    public SympaTripID() {
        super(Sympa.TRIP_PROPERTY_ID, false);
    }

    public Class<?> getAttributeClass() {
        return Integer.class;
    }

    @Override
    public Object getAttribute(AbstractResource sa) {
        Object s = super.getAttributeRaw(sa);

        // Only all-digit values are padded: "7" becomes "07" and "12" stays "12". Any other value,
        // including null, is returned unchanged.
        if (s != null && s.toString().matches("\\d+")) {
            return String.format("%02d", Integer.valueOf(s.toString()));
        }
        return s;
    }

}

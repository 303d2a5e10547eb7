package dk.jalrolix.dispatch.sympa.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class SympaTripKundenavn extends AbstractResourceAttribute<ServiceAgreement> {

    public final static String DEFAULT_ID = "tripKundenavn"; // the internal id as used in the resource attribute schema
    public final static String PROPERTYID_ID = "Kundenavn"; // the customer property holding the name

    public SympaTripKundenavn() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        // Read from the customer's "Kundenavn" property, not from the agreement itself. Null when
        // the customer has no such property.
        return sa.getCustomer().getProperty(PROPERTYID_ID);
    }
}

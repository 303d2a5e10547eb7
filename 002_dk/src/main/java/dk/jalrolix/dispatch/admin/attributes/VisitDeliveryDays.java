/*
 * Exposes a service agreement's "deliveryDays" property under the id "visitDeliveryDays", passing
 * a present value through translate and giving an empty string when the property is absent.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

/**
 * Defines a way to retrieve days on which visits are delivered
 */
public class VisitDeliveryDays extends AbstractPropertyAttribute<ServiceAgreement> {

    public static final String DEFAULT_ID = "visitDeliveryDays";

    public VisitDeliveryDays() {
        super(DEFAULT_ID, "deliveryDays");
    }

    @Override
    public Object getAttribute(ServiceAgreement v) {
        final String property = v.getProperty(getPropertyId());
        return property == null ? "" : translate(property);
    }

}

/*
 * Shows the full name of the customer of a rota visit's service agreement.
 */
package dk.jalrolix.dispatch.rota.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.rota.RotaVisit;

public class VisitCustomerName extends AbstractResourceAttribute<RotaVisit> {
    public static final String DEFAULT_ID = "customername";

    public VisitCustomerName() {
        super(DEFAULT_ID);
    }

    /**
     * Lets the same name lookup be registered under an id other than DEFAULT_ID.
     */
    public VisitCustomerName(String id) {
        super(id);
    }

    @Override
    public String getAttribute(RotaVisit v) {
        ServiceAgreement sa = v.getServiceAgreement();
        // A visit with no agreement gives "". When an agreement exists, its customer is read
        // without a null check.
        return sa != null ? sa.getCustomer().getFullName() : "";
    }

}

/*
 * Shows the customer address of the service agreement linked to a rota visit.
 */
package dk.jalrolix.dispatch.rota.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.rota.RotaVisit;

public class VisitCustomerAddress extends AbstractResourceAttribute<RotaVisit> {
    public static final String DEFAULT_ID = "address";

    public VisitCustomerAddress() {
        super(DEFAULT_ID);
    }

    @Override
    public String getAttribute(RotaVisit v) {
        ServiceAgreement sa = v.getServiceAgreement();
        // A visit with no agreement gives "". When an agreement exists, its customer must be
        // non-null, because the address is read from it directly.
        return sa != null ? sa.getCustomer().getAddress() : "";
    }

}

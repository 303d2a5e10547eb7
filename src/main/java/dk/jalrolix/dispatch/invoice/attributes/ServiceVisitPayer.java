/*
 * Exposes the payer marking for a service visit under the same "payer" id by delegating to a
 * ServiceAgreementPayer with the visit's agreement.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class ServiceVisitPayer extends AbstractResourceAttribute<ServiceVisit> {
    
    ServiceAgreementPayer p = new ServiceAgreementPayer();

    public ServiceVisitPayer() {
        super(ServiceAgreementPayer.ID);
    }
    
    @Override
    public Object getAttribute(ServiceVisit v) {
        // A visit without an agreement passes null, which the delegate turns into an empty string.
        return p.getAttribute(v.getServiceAgreement());
    }
}

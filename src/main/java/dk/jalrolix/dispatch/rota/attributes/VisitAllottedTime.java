/*
 * Shows a rota visit's allotted time by reading it from the visit's service agreement.
 */
package dk.jalrolix.dispatch.rota.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementAllottedTime;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.rota.RotaVisit;

public class VisitAllottedTime extends AbstractResourceAttribute<RotaVisit> {
    public static final String DEFAULT_ID = "allottedtime";


    public VisitAllottedTime() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(RotaVisit v) {
        ServiceAgreement sa = v.getServiceAgreement();
        // The work is handed to the service agreement attribute so that both show the same value.
        // A new instance is made on each call. A visit with no agreement gives "".
        return sa != null ? new ServiceAgreementAllottedTime().getAttribute(sa) : "";
    }
}

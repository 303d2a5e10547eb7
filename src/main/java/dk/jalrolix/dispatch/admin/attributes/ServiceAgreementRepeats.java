/*
 * Shows how many times the visit frequency repeats. A value of zero or below shows "-", so the
 * column holds either a positive Integer or that string.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class ServiceAgreementRepeats extends AbstractResourceAttribute<ServiceAgreement> {

    public static final String DEFAULT_ID = "repeats";

    public ServiceAgreementRepeats() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        int repeats =  sa.getVisitFrequency().repeats();
        return repeats > 0 ? repeats : "-";
    }

}

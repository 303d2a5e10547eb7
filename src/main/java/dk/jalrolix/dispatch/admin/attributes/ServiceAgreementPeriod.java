/*
 * Shows the agreement period as "start - end" with "..." for a missing date. For example, an
 * open-ended agreement shows its start date followed by " - ...".
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DateFormatter;

public class ServiceAgreementPeriod extends AbstractResourceAttribute<ServiceAgreement> {
    private static final String DEFAULT_ID = "dateperiod";

    public ServiceAgreementPeriod() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        String a = DateFormatter.formatDateOnly(sa.getStartDate(), "...");
        String b = DateFormatter.formatDateOnly(sa.getEndDate(), "...");
        return a + " - " + b;
    }
}

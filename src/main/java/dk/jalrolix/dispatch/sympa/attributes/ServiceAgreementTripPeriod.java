/*
 * Renders a service agreement's period as the start date, a spaced dash and the end date, each
 * formatted by DateFormatter.formatDateOnly with the same "..." second argument.
 */
package dk.jalrolix.dispatch.sympa.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DateFormatter;

public class ServiceAgreementTripPeriod extends AbstractResourceAttribute<ServiceAgreement> {

    public ServiceAgreementTripPeriod(String id) {
        super(id);
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        String startText = DateFormatter.formatDateOnly(sa.getStartDate(), "...");
        String endText = DateFormatter.formatDateOnly(sa.getEndDate(), "...");
        return startText + " - " + endText;
    }
}

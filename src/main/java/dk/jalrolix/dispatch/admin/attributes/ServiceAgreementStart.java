/*
 * Shows the agreement's start date without time, passing an empty string to the formatter as the
 * text to use when there is no date.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DateFormatter;

public class ServiceAgreementStart extends AbstractResourceAttribute<ServiceAgreement> {
    public static final String DEFAULT_ID = "dateperiodstart";

    public ServiceAgreementStart() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        return DateFormatter.formatDateOnly(sa.getStartDate(), "");
    }

}

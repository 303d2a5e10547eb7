/*
 * Active-or-inactive status column for service agreements, reusing the generic resource
 * implementation under its own id.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;

public class ServiceAgreementInactivityStatus extends ResourceInactivityStatus<ServiceAgreement> {

    public static final String DEFAULT_ID = "serviceagreementActiveOrInactive";

    public ServiceAgreementInactivityStatus() {
        super(DEFAULT_ID);
    }
}

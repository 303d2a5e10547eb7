/*
 * Shows the number of employees the service agreement requires.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class ServiceAgreementRequiredEmployees extends AbstractResourceAttribute<ServiceAgreement> {

    private static final String ID = "requiredemployees";

    public ServiceAgreementRequiredEmployees() {
        super(ID);
    }

    @Override
    public Class<?> getAttributeClass() {
        return Integer.class;
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        return sa.getRequiredEmployees();
    }

}

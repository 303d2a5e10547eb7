/*
 * Gives a service visit's invoice lifecycle state under the id "invoicestate" and reports
 * InvoiceVisitLifecycleState as its attribute class.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class ServiceVisitState extends AbstractResourceAttribute<ServiceVisit> {

    public final static String ID = "invoicestate";

    public ServiceVisitState() {
        super("invoicestate");
    }
    
    @Override
    public Class<?> getAttributeClass() {
        return InvoiceVisitLifecycleState.class;
    }

    @Override
    public Object getAttribute(ServiceVisit v) {
        // The enum constant is returned untranslated, and Tentative takes precedence over the
        // visit's lifecycle state.
        InvoiceVisitLifecycleState r = InvoiceVisitLifecycleState.getState(v);
        return r;
    }

}

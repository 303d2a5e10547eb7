/*
 * Shows the visit's planned time window as an hour interval under the id "when", using the window
 * from InvoiceUtil.getVisitWhenPlanned.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.When;

public class InvoiceWhen extends AbstractResourceAttribute<InvoiceCandidate> {

    private static final String ID = "when";
        
    public InvoiceWhen() {
        super(ID);
    }
    
    @Override
    public Object getAttribute(InvoiceCandidate value) {
        
        When when = InvoiceUtil.getVisitWhenPlanned(value);
        // No planned window gives an empty string.
        return when != null ? when.toHourInterval() : "";
    }
}

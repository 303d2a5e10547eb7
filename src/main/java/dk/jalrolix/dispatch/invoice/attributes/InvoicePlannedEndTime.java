/*
 * Exposes the end of the visit's planned time window as an hour string under the id
 * "plannedendtime", reading the window through InvoiceUtil.getVisitWhenPlanned and formatting it
 * with When.toHourStringLeadingZero.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.When;

/**
 * Planned end time of the visit, as hour string
 */
public class InvoicePlannedEndTime extends AbstractResourceAttribute<InvoiceCandidate>{
    private static final String ID = "plannedendtime";
    
    public InvoicePlannedEndTime() {
        super(ID);
    }
    
    @Override
    public Object getAttribute(InvoiceCandidate ic) {
        When when = InvoiceUtil.getVisitWhenPlanned(ic);
        // With no planned window the cell shows an empty string rather than null.
        return when != null ? When.toHourStringLeadingZero(when.getTo()) : "";
    }
}

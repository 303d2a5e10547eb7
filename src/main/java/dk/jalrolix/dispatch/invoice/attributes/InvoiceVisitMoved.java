/*
 * Exposes, under the id "causeofvisitmove", the move text that ServiceVisitMoved.getText produces
 * for an invoice candidate.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.calendar.attributes.ServiceVisitMoved;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

/**
 * Text describing the move of the visit associated with InvoiceCandidate
 */
public class InvoiceVisitMoved extends AbstractResourceAttribute <InvoiceCandidate> {

    private static final String ID = "causeofvisitmove";

    public InvoiceVisitMoved() {
        super(ID);
    }
    
    @Override
    public Object getAttribute(InvoiceCandidate ic) {
        // The candidate is handed over directly; no visit lookup happens here.
        return ServiceVisitMoved.getText(ic);
    }
    
}

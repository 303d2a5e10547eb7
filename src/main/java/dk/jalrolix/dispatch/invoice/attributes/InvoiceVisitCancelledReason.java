/*
 * Shows the name of the cancellation that CancellationUtil finds for an invoice candidate through
 * the injected cancellation provider, under the id "visitCancelledReason".
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class InvoiceVisitCancelledReason extends AbstractResourceAttribute<InvoiceCandidate> {

    private static final String ID = "visitCancelledReason";
    private ResourceProvider<Cancellation> cancellationService;
    
    public InvoiceVisitCancelledReason(ResourceProvider<Cancellation> cancellationService) {
        super(ID);
        this.cancellationService = cancellationService;
    }
    
    @Override
    public Object getAttribute(InvoiceCandidate ic) {
        Cancellation c = CancellationUtil.getCancellation(cancellationService, ic);
        // When no cancellation is found the cell is an empty string; a found cancellation's name
        // is returned as is.
        if (c != null) return c.getName();
        return "";
    }
}

/*
 * Builds invoice candidates either from scratch or by copying an existing candidate with a new
 * status and optionally new properties; every overload ends in the full-argument one.
 */
package dk.jalrolix.dispatch.invoice;

import dk.jalrolix.dispatch.invoice.impl.InvoiceCandidateImpl;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;

public class InvoiceFactory {
    
    /**
     * The private constructor keeps the class a static-only factory.
     */
    private InvoiceFactory() {
        
    }

	public static InvoiceCandidate createInvoiceCandidate(
			InvoiceCandidate ic, InvoiceCandidate.InvoiceStatus status) {				
		// Passes the source candidate's own properties through unchanged.
		return createInvoiceCandidate(ic, status, ic.getProperties());
	}
	
	public static InvoiceCandidate createInvoiceCandidate(InvoiceCandidate ic,
			InvoiceCandidate.InvoiceStatus status, Map<String, String> properties) {
		// Copies every field except status and properties from ic, including its version, so the
		// result carries the same version as the source.
		return createInvoiceCandidate(ic.getId(), ic.getSourceId(), ic.getDate(), ic.getProductType(), status, ic.getCost(), 
                ic.getDebtorId(), properties, ic.getVersion());
	}
	
	public static InvoiceCandidate createInvoiceCandidate(
			String id, 
			String sourceId,
			LocalDate date, 
			InvoiceCandidate.ProductType type, 
			InvoiceCandidate.InvoiceStatus status,
			double cost, 
			String debitorId,
			Map<String, String> properties, 
			Version version) {
		return new InvoiceCandidateImpl(
				id, sourceId, date, type, status, cost, debitorId, properties, version);
	}

}

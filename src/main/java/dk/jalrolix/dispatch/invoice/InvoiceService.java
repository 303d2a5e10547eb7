package dk.jalrolix.dispatch.invoice;

import dk.jalrolix.dispatch.resource.ResourceBySourceService;

import java.time.LocalDate;
import java.util.List;

/**
 * Interface of service providing lists of invoice candidates.
 */
public interface InvoiceService extends ResourceBySourceService<InvoiceCandidate> {

	/**
	 * Module identifier string, not a property key.
	 */
	public static final String INVOICE_MODULE_ID = "dk.jalrolix.dispatch.invoice";

    /**
     * Get a list of invoice candidates for the given product type and in the given
     * interval.
     * 
     * @param productType Product type to get invoice candidates for
     * @param from The first day to include in the interval
     * @param to The last day to include in the interval
     * @param status Invoice status of the candidates to get
	 * @return List of invoice candidates in the given interval and with the given product type.
     */
    public List<InvoiceCandidate> getInvoiceCandidates(
            InvoiceCandidate.ProductType productType,
            LocalDate from,
            LocalDate to,
            InvoiceCandidate.InvoiceStatus status);
    
    /** 
     * Refresh all invoice candidates with the given source ID.
     * @param sourceId SourceID to refresh invoice candidates for
     */
    void refreshInvoiceCandidateBySourceId(String sourceId);



}

package dk.jalrolix.dispatch.invoice.impl.storage;

import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate.InvoiceStatus;

import java.time.LocalDate;
import java.util.List;

/**
 * An interface for accessing invoice storage.
 */
public interface InvoiceStorageInterface extends ResourcesStorageInterface<InvoiceCandidate> {

	/**
	 * Get all invoices registered in the given period.
	 *
	 * @param from date (inclusive)
	 * @param to   date (inclusive)
	 * @param filter invoice status to filter by (may be null)
	 */
	List<InvoiceCandidate> getInvoices ( LocalDate from, LocalDate to, InvoiceStatus filter );
}

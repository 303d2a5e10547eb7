package dk.jalrolix.dispatch.invoice.integration;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;

import java.util.List;

/**
 * Boundary to the external invoicing system. Both methods return identifiers issued by that
 * system, and the caller stores them to link local records to it.
 */
public interface AccountingConnector {
    /**
     * Create a customer in the invoicing system and return the customer ID
     *
     * @param customer the customer to create
     * @return an id uniquely identifying the created customer
     */
    String createInvoiceCustomer(Customer customer);

    /**
     * Ask the invoicing system to create or schedule an invoice on behalf of the given customer or sendRequest account
     *
     * @param context          Context for the invoice such as the debtor id and a description
     * @param invoiceCandidate the invoice candidate to send to the system
     * @return an id assigned by the invoicing system for the scheduled (or paid) invoice
     */
    String createInvoice(InvoiceContext context, List<InvoiceCandidate> invoiceCandidate);
}

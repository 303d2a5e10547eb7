package dk.jalrolix.dispatch.invoice.integration;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;

import java.util.List;
import java.util.UUID;

/**
 * A stub implementation of the invoicing integration that creates
 * invoices without actually sending anything to an invoicing system
 */
public class DummyConnector implements AccountingConnector {

    @Override
    public String createInvoiceCustomer(Customer customer) {
        // Returns a new random UUID on every call. Nothing is stored, so the same customer gets a
        // different id each time.
        return UUID.randomUUID().toString();
    }

    @Override
    public String createInvoice(InvoiceContext context, List<InvoiceCandidate> invoiceCandidates) {
        return UUID.randomUUID().toString();
    }

}

/*
 * Shows a customer's standard debtor by name. The debtor id stored in the customer's
 * invoice.std-deptor property is looked up through the injected debtor provider, and that debtor's
 * name is returned.
 */
package dk.jalrolix.dispatch.debtor.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceReferenceAttribute;
import dk.jalrolix.dispatch.version.AbstractNamedResource;

import java.util.Optional;

public class CustomerStandardDebtor extends ResourceReferenceAttribute<Customer, Debtor> {
    public static final String DEFAULT_ID = "standarddebtor";

    private ResourceProvider<Debtor> debtorService;
    
    
    public CustomerStandardDebtor(ResourceProvider<Debtor> debtorService) {
        super(DEFAULT_ID, "invoice.std-deptor", Debtor.class, false, false);
        this.debtorService = debtorService;
    }

    @Override
    public Object getAttribute(Customer c) {
        // Each step can drop out: an absent id, or an id the provider resolves to null, makes the
        // chain empty. Both cases end in an empty string rather than null.
        return Optional.ofNullable(c.getProperty("invoice.std-deptor"))
                .map(debtorService::getResource)
                .map(AbstractNamedResource::getName)
                .orElse("");
    }

}

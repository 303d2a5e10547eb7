/*
 * Exposes a customer's standard debtor as an attribute: the debtor id stored in the customer's
 * "invoice.std-deptor" property is looked up through the injected debtor provider, and that
 * debtor's name is returned. ServiceAgreementStandardDebtor reuses this class as its fallback.
 */
package dk.jalrolix.dispatch.debtor.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.AbstractNamedResource;

import java.util.Optional;

public class CustomerStandardDebtor extends AbstractPropertyAttribute<Customer> {

    public static final String DEFAULT_ID = "standarddebtor";

    private ResourceProvider<Debtor> debtorService;

    public CustomerStandardDebtor(ResourceProvider<Debtor> debtorService) {
        super(DEFAULT_ID, "invoice.std-deptor");
        this.debtorService = debtorService;
    }

    @Override
    public Object getAttribute(Customer c) {
        // Each step short-circuits, so a missing property, a null lookup result or a null name all
        // end in the empty string, never null.
        return Optional.ofNullable( c.getProperty("invoice.std-deptor") )
                .map( debtorService::getResource )
                .map( AbstractNamedResource::getName )
                .orElse("");
    }

}

/*
 * Shows a service agreement's standard debtor by name. When the agreement has none of its own, it
 * falls back to the standard debtor of the agreement's customer. The fallback uses a
 * CustomerStandardDebtor built over the same debtor provider.
 */
package dk.jalrolix.dispatch.debtor.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceReferenceAttribute;
import dk.jalrolix.dispatch.version.AbstractNamedResource;

import java.util.Optional;

public class ServiceAgreementStandardDebtor extends ResourceReferenceAttribute<ServiceAgreement, Debtor> {
    public static final String DEFAULT_ID = "standarddebtor";

    private ResourceProvider<Debtor> debtorService;
    private CustomerStandardDebtor debtorUtil;
    
    
    public ServiceAgreementStandardDebtor(ResourceProvider<Debtor> debtorService) {
        super(DEFAULT_ID, "invoice.std-deptor", Debtor.class, false, false);
        this.debtorService = debtorService;
        // The helper is built once in the constructor and is used only for the customer fallback
        // in getAttribute.
        debtorUtil = new CustomerStandardDebtor(debtorService);
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        // orElseGet runs the fallback only when the agreement's id is absent or resolves to null.
        // If the customer has none either, the helper's empty string is returned.
        return Optional.ofNullable(sa.getProperty("invoice.std-deptor"))
                .map(debtorService::getResource)
                .map(AbstractNamedResource::getName)
                .orElseGet(() -> debtorUtil.getAttribute(sa.getCustomer()).toString());
    }

}

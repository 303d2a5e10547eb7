/*
 * Resolves the standard debtor name for a service agreement. The agreement's own
 * "invoice.std-deptor" property is tried first. When that yields nothing, the answer comes from
 * the agreement's customer through a CustomerStandardDebtor built on the same debtor provider.
 */
package dk.jalrolix.dispatch.debtor.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.AbstractNamedResource;

import java.util.Optional;

public class ServiceAgreementStandardDebtor extends AbstractPropertyAttribute<ServiceAgreement> {

    public static final String DEFAULT_ID = "standarddebtor";

    private ResourceProvider<Debtor> debtorService;
    private CustomerStandardDebtor debtorUtil;

    public ServiceAgreementStandardDebtor(ResourceProvider<Debtor> debtorService) {
        super(DEFAULT_ID, "invoice.std-deptor");
        this.debtorService = debtorService;
        this.debtorUtil = new CustomerStandardDebtor(debtorService);
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        // orElseGet runs the customer fallback only when the agreement gives no name; because the
        // fallback returns "" rather than null, toString is called on a non-null value.
        return Optional.ofNullable( sa.getProperty("invoice.std-deptor") )
                .map( debtorService::getResource )
                .map( AbstractNamedResource::getName )
                .orElseGet( () -> debtorUtil.getAttribute(sa.getCustomer()).toString() );
    }
}

/*
 * Narrows the service-agreement table to a single customer: rows are accepted only when their
 * customer id matches, and loading uses the customer-scoped query on the service-agreement
 * service.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.util.List;

public class ServiceAgreementTableModelByCustomer
    extends ServiceAgreementTableModel
{
    private String customerId;
    
    public ServiceAgreementTableModelByCustomer(ServiceManager serviceManager, String report)
    {
        super(serviceManager, report);
    }
    
    public ServiceAgreementTableModelByCustomer(ServiceManager serviceManager, String customerId, String report)
    {
        this(serviceManager, report);
        setCustomer(customerId);
    }

    @Override
    protected boolean acceptResource(ServiceAgreement r)
    {
        // While no customer is set, every row is rejected.
        return customerId != null && customerId.equals(r.getCustomerId()) && super.acceptResource(r);
    }
    
    public void setCustomer(String id)
    {
        // A reload starts only when the id differs from the current one, so setting the same
        // customer twice fetches once.
        if (customerId == null || !customerId.equals(id))
        {
            customerId = id;
            super.fetchResourcesAsync();
        }
    }

    /**
     * Left empty so base-class triggers start no load; loading is started only from setCustomer,
     * which calls the base implementation directly.
     */
    @Override
    protected void fetchResourcesAsync()
    {
    }

    @Override
    protected boolean fetchResourcesCondition()
    {
        // Gates fetching until a customer id is known.
        return customerId != null;
    }

    @Override
    protected List<ServiceAgreement> fetchResources()
    {
        return serviceManager.getServiceAgreementService().getResourcesBySource(Customer.class, customerId);
    }
}

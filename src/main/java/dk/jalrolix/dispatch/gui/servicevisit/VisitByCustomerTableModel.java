/*
 * Table model of service visits by customer. It names Customer as the source type and excludes
 * tentative resources in its branch filter, leaving fetching to VisitBySourceTableModel. The
 * one-argument constructor passes a null report id.
 */
package dk.jalrolix.dispatch.gui.servicevisit;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.version.TentativeFilter;

public class VisitByCustomerTableModel extends VisitBySourceTableModel<Customer> {
    
    public VisitByCustomerTableModel(ServiceManager serviceManager) {
        this(serviceManager, null);
    }

    public VisitByCustomerTableModel(ServiceManager serviceManager, String reportId) {
        super(serviceManager, reportId);
    }
    
    @Override
    protected Class<Customer> getSourceType() {
        return Customer.class;
    }

    @Override
    protected ResourceBranchFilter getResourceBranchFilter() {
        return TentativeFilter.exclude;
    }
    
}

/*
 * Table model of service agreements that keeps its rows current when related validation violations
 * or customers change. The constructor hooks a refresh handler onto the validation service and one
 * onto the customer service, and removeEventHandlers unhooks both after the base class's own
 * handlers, so the two places must stay in step. A violation about a service agreement makes the
 * model refresh the row named by the violation's origin reference. A customer update makes the
 * model re-request every held agreement whose embedded customer copy is older than the update.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.web.WebClient;
import dk.au.perpos.core.events.EventHandler;

import java.util.List;

import javax.swing.SwingUtilities;

public class ServiceAgreementTableModel
        extends ResourceTableModel<ServiceAgreement>
{
    private ValidationService validationService;
    private CustomerService customerService;
    
    public ServiceAgreementTableModel(ServiceManager serviceManager)
    {
        this(serviceManager, null);
    }

    public ServiceAgreementTableModel(ServiceManager serviceManager, String report)
    {
        super(serviceManager, ServiceAgreement.class, report);
        validationService = serviceManager.getValidationService();
        // The handler fields are initialized before this constructor body runs, so they are
        // non-null when registered here.
        validationService.resourceUpdated().addRefreshHandler(violationHandler);

        customerService = serviceManager.getCustomerService();
        customerService.resourceUpdated().addRefreshHandler(customerHandler);
    }

    @Override
    protected void removeEventHandlers()
    {
        super.removeEventHandlers();
        customerService.resourceUpdated().removeRefreshHandler(customerHandler);
        // Must unhook exactly the handlers added in the constructor, or the services keep calling
        // into a discarded model.
        validationService.resourceUpdated().removeRefreshHandler(violationHandler);
    }

    /**
     * Only violations whose type is ServiceAgreement are acted on; the row is found by the
     * violation's origin reference id.
     */
    private EventHandler<VersionRefreshResourceEvent<Violation>> violationHandler =
            (source, e) -> SwingUtilities.invokeLater(() -> {
                Violation v = e.getValue().getResource();
                if (v.getType() == ServiceAgreement.class)
                {
                    SwingUtilities.invokeLater(() -> refreshRow(v.getOriginReferenceId()));
                }
            });
    
    /**
     * Example: customer C arrives in a newer version; each held agreement with customer id C whose
     * getCustomer() version is before that version is collected by id, and each is fetched again
     * through getResource.
     */
    private EventHandler<VersionRefreshResourceEvent<Customer>> customerHandler =
            (source, event) -> {
                Customer customer = event.getUpdated();
                List<String> updated;
                // The stream over resources runs under the lock on that map, and toList gives a
                // fixed list, so the async task below does not touch the shared map.
                synchronized (resources)
                {
                    updated = resources.values().stream()
                            .filter(sa -> customer.getId().equals(sa.getCustomerId()) &&
                                    sa.getCustomer().getVersion().isBefore(customer.getVersion()))
                            .map(AbstractResource::getId)
                            .toList();
                }
                // The re-fetches are handed to WebClient.runSwingAsync rather than run inside this
                // handler.
                WebClient.runSwingAsync(() ->
                    updated.forEach(serviceManager.getServiceAgreementService()::getResource));
            };
}

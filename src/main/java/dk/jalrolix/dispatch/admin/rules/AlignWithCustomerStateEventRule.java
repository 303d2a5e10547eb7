/*
 * Cascades customer updates to the service agreements sourced from that customer. A deleted
 * customer deletes all of them, and an inactive but not deleted customer sets each still-active
 * one to the inactive state. Every change uses a version modifier built from the customer's
 * version. An active, undeleted customer changes nothing.
 */
package dk.jalrolix.dispatch.admin.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("Convert2Lambda")
public class AlignWithCustomerStateEventRule extends AbstractResourceEventRule {
    
    private final Logger log = Logger.getLogger(getClass().getName());
    
    /**
     * The handler ignores the source and passes only the event on.
     */
    private final ResourceEventHandler<Customer> customerHandler = (source, event) -> handle(event);
    
    private final ServiceAgreementService serviceAgreementService;
    
    public AlignWithCustomerStateEventRule(ServiceAgreementService serviceAgreementService) {
        this.serviceAgreementService = serviceAgreementService;
    }
    
    @Override
    public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
        // Subscribes to Customer events only; service agreement updates are not seen by this rule.
        return List.of(new DefaultResourceEventRuleHandler<>(Customer.class, customerHandler));
    }
    
    private void handle(VersionUpdateEvent<Customer> e) {
        Customer c = e.getValue().getResource();
        // Deletion is checked first, so a deleted customer's agreements are deleted rather than
        // inactivated, whatever its active flag says.
        if (c.getVersion().isDeleted()) {
            List<ServiceAgreement> sas = serviceAgreementService.getResourcesBySource(Customer.class, c.getId());
            for (ServiceAgreement sa : sas) {
                VersionModifier vm = serviceAgreementService.getVersionModifierFactory().getVersionModifier(sa, c.getVersion());
                serviceAgreementService.deleteResource(sa.getId(), vm);
                log.log(Level.INFO,"Deletes service agreement id=" + sa.getId() + ", customer=" + c.getId());
            }
        } else if (!c.isActive()) {
            for (ServiceAgreement sa : serviceAgreementService.getResourcesBySource(Customer.class, c.getId())) {
                // Agreements that are already inactive are skipped, so no state write is made for
                // them.
                if (sa.isActive()) {
                    VersionModifier forceVM = serviceAgreementService.getVersionModifierFactory()
                                                                                  .getVersionModifier(sa, c.getVersion());
                    serviceAgreementService.setResourceProperty(sa.getId(), "state",
                                                                                   ActiveResourceUtil.getActivePropertyValue(false), forceVM);
                    log.log(Level.INFO,"Inactivates service agreement id=" + sa.getId() + ", customer=" + c.getId());
                }
            }
        }
    }
    
}

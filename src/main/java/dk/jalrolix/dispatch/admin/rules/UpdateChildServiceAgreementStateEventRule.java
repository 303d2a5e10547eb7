/*
 * Carries deletion and state changes of a service agreement to its related agreements: its family
 * children plus those listed under the RequiresSupportFrom relation. When the updated agreement is
 * deleted, each related one that is not deleted yet is deleted too. Otherwise, if a previous
 * version exists and the active state changed, each related agreement gets the updated state
 * property value. Both paths use a version modifier built from the updated agreement's version.
 */
package dk.jalrolix.dispatch.admin.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.ServiceRelationType;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("Convert2Lambda")
public class UpdateChildServiceAgreementStateEventRule extends AbstractResourceEventRule {
    
    private final Logger log = Logger.getLogger(getClass().getName());
    
    private final ResourceEventHandler<ServiceAgreement> serviceAgreementHandler = (source, event) -> handle(event);
    
    private final ServiceAgreementService serviceAgreementService;
    
    public UpdateChildServiceAgreementStateEventRule(ServiceAgreementService serviceAgreementService) {
        this.serviceAgreementService = serviceAgreementService;
    }
    
    @Override
    public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
        // Only ServiceAgreement events are handled; customer changes reach related agreements only
        // through their own agreement updates.
        return List.of(new DefaultResourceEventRuleHandler<>(ServiceAgreement.class, serviceAgreementHandler));
    }
    
    private void handle(VersionUpdateEvent<ServiceAgreement> e) {
        ServiceAgreement updated = e.getUpdated();
        ServiceAgreement prev = e.getPreviousVersion();
        // Deletion takes priority over state changes, and a first version, where prev is null,
        // never triggers a state copy.
        if (updated.getVersion().isDeleted()) {
            for (ServiceAgreement other : getRelated(updated)) {
                if (!other.getVersion().isDeleted()) {
                    VersionModifier modifier = serviceAgreementService.getVersionModifierFactory().getVersionModifier(other, updated.getVersion());
                    serviceAgreementService.deleteResource(other.getId(), modifier);
                    log.log(Level.INFO,"Deletes service agreement id=" + other.getId() + ", related=" + updated.getId());
                }
            }
        } else if (prev != null && ActiveResourceUtil.changedState(prev, updated)) {
            for (ServiceAgreement other : getRelated(updated)) {
                VersionModifier vm = serviceAgreementService.getVersionModifierFactory().getVersionModifier(other, updated.getVersion());
                // The raw state property is copied, so each related agreement ends up with the
                // updated agreement's value.
                serviceAgreementService.setResourceProperty(other.getId(), "state", updated.getProperty("state"),vm);
                log.log(Level.INFO,"Change state service agreement id=" + other.getId() + ", related=" + updated.getId());
            }
        }
    }
    
    /**
     * Builds a new list on each call: children from ServiceAgreementFamilyUtil first, then one
     * getResource lookup per RequiresSupportFrom id, so an agreement that is both a child and a
     * listed relation appears twice.
     */
    private Collection<ServiceAgreement> getRelated(ServiceAgreement sa) {
        LinkedList<ServiceAgreement> list = new LinkedList<>(new ServiceAgreementFamilyUtil(serviceAgreementService).getChildren(sa));
        for (String otherId : ServiceRelationType.getRelations(sa, ServiceRelationType.RequiresSupportFrom)) {
            list.add(this.serviceAgreementService.getResource(otherId));
        }
        return list;
    }
    
  
}

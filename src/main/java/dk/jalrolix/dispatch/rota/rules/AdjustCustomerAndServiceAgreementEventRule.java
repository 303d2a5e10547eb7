/*
 * Keeps rota visits in step with changes to their customer or service agreement. Customer updates
 * that change inactive periods, and service agreement updates that change the period or inactive
 * periods, rebuild and re-save each live visit of that source. A deleted service agreement deletes
 * its live visits. A changed agreement state retires live visits (deleted with
 * deletedState=retired) or restores retired ones. Every write uses a version modifier built from
 * the source resource's version.
 */
package dk.jalrolix.dispatch.rota.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adjust the changed Customer or ServiceAgreement on a RotaVisit.
 */
public class AdjustCustomerAndServiceAgreementEventRule extends AbstractResourceEventRule {
    /**
     * Property indicating what deleted state is assigned to a
     * Resource with the 'deleted' status. 'retired'
     * is used when the ServiceAgreement has become inactive.
     */
    private static final String PROPERTY_DELETED_STATE = "deletedState";
    /**
     * Value for the PROPERTY_DELETED_STATE, indicating that
     * the Resource has become deleted by becoming inactive.
     */
    private static final String PROPERTY_STATE_RETIRED = "retired";

    
    private final Logger log = Logger.getLogger(getClass().getName());
    private Rota rota;
    
    public AdjustCustomerAndServiceAgreementEventRule(Rota rota) {
        this.rota = rota;
    }

    @Override
    public Collection<ResourceEventRuleHandler<?  extends AbstractResource>> getResourceHandlers() {
        // One handler per source type; the source argument is ignored and only the update event is
        // used.
        return List.of(new DefaultResourceEventRuleHandler<Customer>(Customer.class, (source, event) -> handleCustomerUpdate(event)),
            new DefaultResourceEventRuleHandler<ServiceAgreement>(ServiceAgreement.class, (source, event) -> handleServiceAgreementUpdate(event)));
    }

    private void handleCustomerUpdate(VersionUpdateEvent<Customer>  e) {
        final Customer c = e.getValue().getResource();
        final Customer prev = e.getPreviousVersion();
        
        // A null previous version means there is nothing to compare against, so a customer's first
        // version never bumps visits.
        if (prev != null && ActiveResourceUtil.changedInactivePeriods(c,prev)){
            bumbRotaVisitBySource(Customer.class, c);
        }
    }

    private void handleServiceAgreementUpdate(VersionUpdateEvent<ServiceAgreement> e) {
        final ServiceAgreement sa = e.getValue().getResource();
        final ServiceAgreement prev = e.getPreviousVersion();
        
        // Branches run in order and at most one applies: deletion wins over a state change, which
        // wins over a period change.
        if (sa.getVersion().isDeleted()) {
            removeVisitsByServiceAgreement(sa);
        } else if (prev != null && ActiveResourceUtil.changedState(prev, sa)){
            handleStateChanged(sa);
        } else if (prev != null && (!sa.samePeriod(prev) || ActiveResourceUtil.changedInactivePeriods(sa, prev))){
            //If the period has changed then update rota visit, to update the anchor date
            bumbRotaVisitBySource(ServiceAgreement.class, sa);
        }
    }
    
    /**
     * Update the rota visit to force its computed anchor date to be recomputed
     * @param sourceType the type of resource the visit refers to (Customer or ServiceAgreement)
     * @param r the source resource the visit refers to
     */
    private void bumbRotaVisitBySource(Class<? extends AbstractResource> sourceType, AbstractResource r) {
        // Only non-deleted visits are rebuilt; each is saved in its own one-item transaction, so a
        // VersionException is logged and the loop goes on to the next visit.
        for(RotaVisit rv : ResourceUtil.pruneDeleted(rota.getResourcesBySource(sourceType, r.getId()))){
             try {
                 List<ResourceUpdate<RotaVisit>> transaction = new LinkedList<>();
                 VersionModifier vm = rota.getVersionModifierFactory().getVersionModifier(rv, r.getVersion());
                 // Rebuilding the visit with an empty property change makes a fresh object whose
                 // derived values are recomputed from the current sources.
                 RotaVisit updated = RotaVisitFactory.createRotaVisit(rv, Map.of());
                 transaction.add(ResourceUpdate.getResourceUpdate(updated, vm));
                 rota.setResources(transaction);
             } catch (VersionException e1) {
                 log.log(Level.SEVERE,"customerHandler - Failed to forceMove RotaVisit",e1);
             }
         }
    }

    private void handleStateChanged(ServiceAgreement serviceAgreement) {
        //If the state has changed then update most or all of the rota visits also
        List<ResourceUpdate<RotaVisit>> transaction = new LinkedList<>();
        // Deleted visits are included here so that retired ones can be found and restored.
        for(RotaVisit rv : rota.getResourcesBySource(ServiceAgreement.class, serviceAgreement.getId(),ResourceBranchFilter.trunk.includeDeleted())){
            if (serviceAgreement.isActive()){
                // Only visits deleted with deletedState=retired come back; visits deleted any
                // other way stay deleted.
                if (rv.getVersion().isDeleted() && PROPERTY_STATE_RETIRED.equals(rv.getProperty(PROPERTY_DELETED_STATE))){
                    final Map<String, String> prop = new TreeMap<>();
                    // A null value under deletedState clears the retired marker in the property
                    // update.
                    prop.put(PROPERTY_DELETED_STATE, null);
                    // For child visits the update also repeats the child type and parent id in the
                    // same property set.
                    if (RotaVisitFamilyUtil.isChild(rv)) {
                        RotaVisitFamilyUtil.setType(prop, ResourceFamilyMemberType.Child);
                        RotaVisitFamilyUtil.setParent(prop, RotaVisitFamilyUtil.getParentId(rv));
                    }
                    VersionModifier vm = rota.getVersionModifierFactory().getVersionModifier(rv, serviceAgreement.getVersion());
                    transaction.add(ResourceUpdate.getResourcePropertyUpdate(rv.getId(), prop, vm));
                }
            } else {
                // When the agreement is not active, each visit still live is deleted and marked
                // retired, so reactivation can tell it apart.
                if (!rv.getVersion().isDeleted()) {
                    Map<String, String> prop = new TreeMap<>();
                    prop.put(PROPERTY_DELETED_STATE, PROPERTY_STATE_RETIRED);
                    VersionModifier vm = rota.getVersionModifierFactory().getVersionModifier(rv, serviceAgreement.getVersion());
                    transaction.add(ResourceUpdate.getResourceDeletion(rv.getId(), prop,vm));
                }
            }
        }
        // All restorations or retirements go in one transaction, submitted even when nothing
        // qualified.
        rota.setResources(transaction);
    }

    private void removeVisitsByServiceAgreement(ServiceAgreement serviceAgreement) {
        // Deleted visits are skipped and each live one is deleted separately; a failure is logged
        // and the rest still run.
        for (RotaVisit v : rota.getResourcesBySource(ServiceAgreement.class, serviceAgreement.getId())) {
            if (!v.isDeleted()) {
                try {
                    rota.deleteResource(
                        v.getId(), 
                        rota.getVersionModifierFactory().getVersionModifier(v,serviceAgreement.getVersion()));
                } catch (VersionException e) {
                    log.log(Level.SEVERE, "Could not remove visit by service agreement.",e);
                }
            }
        }
    }

}

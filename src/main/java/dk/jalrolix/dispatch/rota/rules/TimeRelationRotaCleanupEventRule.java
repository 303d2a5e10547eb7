/*
 * Removes stale entries from the "timerelationfulfillment" property of rota visits. When a visit
 * is deleted, every visit it lists as a reference loses the fulfillments that point back to it.
 * When a service agreement drops a time relation constraint, fulfillments for that constraint are
 * removed from the live visits of the agreement and of the agreement the constraint refers to.
 * Each removal writes through the rota with a version modifier tied to the version of the
 * triggering resource.
 */
package dk.jalrolix.dispatch.rota.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class TimeRelationRotaCleanupEventRule extends AbstractResourceEventRule {
    private Rota rota;
    private ServiceAgreementTimeRelationUtil serviceAgreementTimeRelationUtil;

    public TimeRelationRotaCleanupEventRule(Rota rota) {
        this.rota = rota;
        this.serviceAgreementTimeRelationUtil = new ServiceAgreementTimeRelationUtil();
    }

    @Override
    public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
        return List.of(new DefaultResourceEventRuleHandler<RotaVisit>(RotaVisit.class, (source, event) -> handleRotaVisitUpdate(event)),
            new DefaultResourceEventRuleHandler<ServiceAgreement>(ServiceAgreement.class, (source, event) -> handleServiceAgreementUpdate(event)));
    }

    private void removeFulfillment(RotaVisit rv, Function<TimeRelationFulfillment, Boolean> condition, Version sideEffect) {
        // Copying into a LinkedList lets removeIf work without changing the list TimeRelationUtil
        // returned.
        final LinkedList<TimeRelationFulfillment> relations = new LinkedList<>(TimeRelationUtil.getTimeRelationFulfillments(rv));
        // The property is rewritten only when something was removed, so visits without a matching
        // fulfillment get no new version.
        if (relations.removeIf(f -> condition.apply(f))) {
            String encoded = TimeRelationUtil.encodeTimeRelationFulfillments(relations);
            rota.setResourceProperty(rv.getId(), "timerelationfulfillment", encoded,
                rota.getVersionModifierFactory().getVersionModifier(rv, sideEffect));
        }
    }

    private void handleRotaVisitUpdate(VersionUpdateEvent<RotaVisit> event) { 
        final RotaVisit updated = event.getUpdated();

        //When a visit is deleted, remove its fulfillments from the visits it relates to
        if (updated.isDeleted() && TimeRelationUtil.hasTimeRelations(updated)) {
            // The deleted visit's own fulfillments name the visits that hold the matching
            // back-references.
            TimeRelationUtil.getTimeRelationFulfillments(updated).forEach(f -> {
                // A reference id the rota can't resolve returns null and is skipped.
                RotaVisit relation = rota.getResource(f.getReferenceId());
                if (relation != null) {
                    // Only fulfillments that refer to the deleted visit's id are removed from the
                    // related visit.
                    removeFulfillment(relation,x -> x.getReferenceId().equals(updated.getId()), updated.getVersion());
                }
            });
        }
    }
    
    private void handleServiceAgreementUpdate(VersionUpdateEvent<ServiceAgreement> e) {
        final ServiceAgreement updated = e.getValue().getResource();
        final ServiceAgreement prev = e.getPreviousVersion();

        //Did any time relation constraint change
        if (prev != null && 
                serviceAgreementTimeRelationUtil.changedConstraints(prev, updated)) {
            // Constraints are matched by id, not by object equality, between the previous and
            // updated agreement.
            Set<TimeRelationConstraint> before = serviceAgreementTimeRelationUtil.getTimeRelationConstraints(prev);
            Set<TimeRelationConstraint> after = serviceAgreementTimeRelationUtil.getTimeRelationConstraints(updated);
            
            // Example: before holds constraints A and B, after holds only B, so afterIds is [B]
            // and only A is treated as removed.
            List<String> afterIds = after.stream().map(TimeRelationConstraint::getId).toList();
            //Filter to get the time relations which were removed
            before.stream().filter(c -> afterIds.contains(c.getId())==false).forEach(c -> {
                //Remove the fulfillment from the reference visits in the same service agreement
                for (RotaVisit rv : ResourceUtil.pruneDeleted(rota.getResourcesBySource(ServiceAgreement.class, updated.getId()))){
                    // Visits of this agreement lose fulfillments carrying the removed constraint's
                    // id.
                    removeFulfillment(rv,x -> x.getConstraintId().equals(c.getId()),updated.getVersion());
                }
                
                //Remove the fulfillment from the other visits in the related service agreement
                for (RotaVisit v : ResourceUtil.pruneDeleted(rota.getResourcesBySource(ServiceAgreement.class, c.getReferenceId()))){
                    // The agreement named by the constraint's reference id is searched too, since
                    // its visits may hold the other side of the same constraint.
                    removeFulfillment(v,x -> x.getConstraintId().equals(c.getId()),updated.getVersion());
                }
            });
        }
    }    
}

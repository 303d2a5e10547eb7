/*
 * Keeps time relation fulfillments stored on rota visits in step with their constraints. RotaVisit
 * updates are passed to TimeRelationUtil for partner reconciliation, with every partner accepted.
 * For a ServiceAgreement update whose constraints changed, fulfillments are dropped for each
 * constraint present before and absent after. They are dropped from the live visits of the updated
 * agreement and from those of the agreement the constraint references. The rota and a
 * RotaVisitFamilyUtil built on that same rota are the only shared state.
 */
package dk.jalrolix.dispatch.rota.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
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
	private RotaVisitFamilyUtil familyUtil;

	public TimeRelationRotaCleanupEventRule(Rota rota) {
		this.rota = rota;
		this.serviceAgreementTimeRelationUtil = new ServiceAgreementTimeRelationUtil();
		this.familyUtil = new RotaVisitFamilyUtil(rota);
	}

	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of(
			new DefaultResourceEventRuleHandler(RotaVisit.class, (source, event) -> handleRotaVisitUpdate(event)),
			new DefaultResourceEventRuleHandler(ServiceAgreement.class, (source, event) -> handleServiceAgreementUpdate(event))
		);
	}

	/**
	 * Works on a copy of the decoded fulfillments and writes the re-encoded list to
	 * "timerelationfulfillment" only when removeIf dropped something, so visits without a matching
	 * fulfillment get no write; sideEffect is the version passed to the modifier.
	 */
	private void removeFulfillment(RotaVisit rv, Function<TimeRelationFulfillment, Boolean> condition, Version sideEffect) {
		LinkedList<TimeRelationFulfillment> relations = new LinkedList<>(TimeRelationUtil.getTimeRelationFulfillments(rv));
		if (relations.removeIf(f -> condition.apply(f))) {
			String encoded = TimeRelationUtil.encodeTimeRelationFulfillments(relations);
			rota.setResourceProperty(rv.getId(), "timerelationfulfillment", encoded,
					rota.getVersionModifierFactory().getVersionModifier(rv, sideEffect));
		}
	}

	private void handleRotaVisitUpdate(VersionUpdateEvent<RotaVisit> event) {
		TimeRelationUtil.reconcilePartnerFulfillmentsOnRelationChange(event, rota, familyUtil,
				partner -> true);
	}

	private void handleServiceAgreementUpdate(VersionUpdateEvent<ServiceAgreement> e) {
		ServiceAgreement updated = e.getValue().getResource();
		ServiceAgreement prev = e.getPreviousVersion();
		if (prev != null && serviceAgreementTimeRelationUtil.changedConstraints(prev, updated)) {
			Set<TimeRelationConstraint> before = serviceAgreementTimeRelationUtil.getTimeRelationConstraints(prev);
			Set<TimeRelationConstraint> after = serviceAgreementTimeRelationUtil.getTimeRelationConstraints(updated);
			// Constraints are compared by id only. For example, before {A, B} and after {B, C}
			// drops only A's fulfillments. Adding C triggers nothing here, and a constraint that
			// keeps its id but changes content is not treated as removed.
			List<String> afterIds = after.stream().map(TimeRelationConstraint::getId).toList();
			// Removed constraints: drop their fulfillments on visits of both this and the referenced agreement
			before.stream().filter(c -> !afterIds.contains(c.getId())).forEach(c -> {
				for (RotaVisit rv : ResourceUtil.pruneDeleted(rota.getResourcesBySource(ServiceAgreement.class, updated.getId()))) {
					removeFulfillment(rv, x -> c.getId().equals(x.getConstraintId()), updated.getVersion());
				}
				for (RotaVisit v : ResourceUtil.pruneDeleted(rota.getResourcesBySource(ServiceAgreement.class, c.getReferenceId()))) {
					removeFulfillment(v, x -> c.getId().equals(x.getConstraintId()), updated.getVersion());
				}
			});
		}
	}
}

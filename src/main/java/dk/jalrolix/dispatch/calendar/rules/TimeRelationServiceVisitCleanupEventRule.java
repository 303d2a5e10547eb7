/*
 * Removes time relation fulfillments when the relations that back them disappear, and registers
 * one handler for each of three resource types. Service visit updates are passed to
 * TimeRelationUtil, which reconciles only partners owned by Calendar. For a changed or deleted
 * rota visit, each fulfillment reference that disappears is removed from the service visits
 * generated from it from today on. Partners already owned by Calendar are skipped. For a service
 * agreement, each removed constraint's fulfillments are removed from the agreement's visits and
 * from the visits of the agreement it references. Every removal passes the triggering resource's
 * version as its side effect.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class TimeRelationServiceVisitCleanupEventRule extends AbstractResourceEventRule {

	private ServiceVisitService serviceVisitService;
	
	private ServiceAgreementTimeRelationUtil serviceAgreementTimeRelationUtil;

	/**
	 * Wraps the same service and is passed to the partner reconciliation.
	 */
	private ServiceVisitFamilyUtil familyUtil;

	public TimeRelationServiceVisitCleanupEventRule(ServiceVisitService serviceVisitService) {
		this.serviceVisitService = serviceVisitService;
		this.serviceAgreementTimeRelationUtil = new ServiceAgreementTimeRelationUtil();
		this.familyUtil = new ServiceVisitFamilyUtil(serviceVisitService);
	}

	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of(
			new DefaultResourceEventRuleHandler<ServiceVisit>(ServiceVisit.class, (source, event) -> handleVisitUpdate(event)),
			new DefaultResourceEventRuleHandler<>(RotaVisit.class, (source, event) -> handleRotaVisitUpdate(event)),
			new DefaultResourceEventRuleHandler<>(ServiceAgreement.class, (source, event) -> handleServiceAgreementUpdate(event))
		);
	}

	/**
	 * Adapts the Boolean-returning function to the predicate that TimeRelationUtil expects.
	 * Orphaned kind constraints are pruned in the same call.
	 */
	private void removeFulfillment(ServiceVisit v, Function<TimeRelationFulfillment, Boolean> condition, Version sideEffect) {
		TimeRelationUtil.removeFulfillmentsAndPruneOrphanedKindConstraints(
				this.serviceVisitService, v, condition::apply, sideEffect);
	}

	/**
	 * Reconciles the fulfillments of partner visits when the relations of a visit change.
	 */
	private void handleVisitUpdate(VersionUpdateEvent<ServiceVisit> event) {
		TimeRelationUtil.reconcilePartnerFulfillmentsOnRelationChange(
				event, serviceVisitService, familyUtil,
				partner -> partner.getCurrentOwner() == ServiceVisit.Origin.Calendar);
	}

	private void handleRotaVisitUpdate(VersionUpdateEvent<RotaVisit> e) {
		RotaVisit updated = e.getUpdated();
		RotaVisit prev = e.getPreviousVersion();
		// A deletion is treated as removing all fulfillments, because after becomes empty.
		if (prev != null
				&& (updated.isDeleted() || TimeRelationUtil.changedRelations(prev, updated)) ) {

			Set<TimeRelationFulfillment> before = TimeRelationUtil.getTimeRelationFulfillments(prev);
			Set<TimeRelationFulfillment> after = updated.isDeleted() ? Set.of() : TimeRelationUtil.getTimeRelationFulfillments(updated);

			// Fulfillments are compared by reference id only. A fulfillment whose reference
			// survives but whose constraint changed is not removed.
			List<String> afterIds = after.stream().map(ResourceReference::getReferenceId).toList();

			before.stream().filter(c -> !afterIds.contains(c.getReferenceId())).forEach(c -> {	
				// Remove all fulfillments of all visits based on the removed demand
				for (ServiceVisit v : this.serviceVisitService.getResourcesBySource(RotaVisit.class, updated.getId(), LocalDate.now(), null)) {
					// The partner id is made date-specific in the same way as in
					// TimeRelationHandler, so each generated visit matches its partner of the same
					// day.
					String dateSpecificPartnerId = ServiceVisit.getRotaDate(c.getReferenceId()) != null
							? c.getReferenceId()
							: ServiceVisit.getComposedId(c.getReferenceId(), v.getDate());
					ServiceVisit partner = this.serviceVisitService.getResource(dateSpecificPartnerId);
					if (partner != null && partner.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
						// Partner leg is already managed on the calendar side; a rota-side
						// relation change must not strip its fulfillment.
						continue;
					}
					// Only fulfillments that point at this date-specific partner are removed.
					removeFulfillment(v, x -> x.getReferenceId().equals(dateSpecificPartnerId), updated.getVersion());
				}
			});
		}
	}

	/**
	 * Remove all fulfillments of all visits based on references removed from the service
	 * agreement.
	 */
	private void handleServiceAgreementUpdate(VersionUpdateEvent<ServiceAgreement> e) {
		ServiceAgreement updated = e.getValue().getResource();
		ServiceAgreement prev = e.getPreviousVersion();
		if (prev != null && serviceAgreementTimeRelationUtil.changedConstraints(prev, updated)) {
			Set<TimeRelationConstraint> before = serviceAgreementTimeRelationUtil.getTimeRelationConstraints(prev);
			Set<TimeRelationConstraint> after = serviceAgreementTimeRelationUtil.getTimeRelationConstraints(updated);

			// Constraints are compared by id, so a constraint that keeps its id but changes
			// content is not treated as removed.
			List<String> afterIds = after.stream().map(TimeRelationConstraint::getId).toList();

			before.stream().filter(c -> !afterIds.contains(c.getId())).forEach(c -> {
				// Remove fulfillment relations where we dropped the rule(s)
				// Handle uses of the service agreement
				for (ServiceVisit v : ResourceUtil.pruneDeleted(this.serviceVisitService.getResourcesBySource(ServiceAgreement.class, updated.getId(), LocalDate.now(), null))) {
					removeFulfillment(v, x -> c.getId().equals(x.getConstraintId()), updated.getVersion());
				}

				// Handle uses of the demand
				for (ServiceVisit v : ResourceUtil.pruneDeleted(this.serviceVisitService.getResourcesBySource(ServiceAgreement.class, c.getReferenceId(), LocalDate.now(), null))) {
					removeFulfillment(v, x -> c.getId().equals(x.getConstraintId()), updated.getVersion());
				}
			});
		}
	}
}

/*
 * Removes time-relation fulfillments from service visits once what they point at goes away: a
 * deleted service visit, a rota visit that was deleted or lost relations, or a service agreement
 * that lost constraints. Each resource type's update event is routed to its own handler, and every
 * handler ends in removeFulfillment, which writes back only when a fulfillment matched. The rota
 * and agreement handlers only touch visits dated from today onward.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class TimeRelationServiceVisitCleanupEventRule extends AbstractResourceEventRule {

	private ServiceVisitService serviceVisitService;

	private ServiceAgreementTimeRelationUtil serviceAgreementTimeRelationUtil;
	
	public TimeRelationServiceVisitCleanupEventRule(ServiceVisitService serviceVisitService) {
		this.serviceVisitService = serviceVisitService;
		serviceAgreementTimeRelationUtil = new ServiceAgreementTimeRelationUtil();
	}
		
	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of(
				new DefaultResourceEventRuleHandler<ServiceVisit>(ServiceVisit.class, (source,event) -> handleVisitUpdate(event)),
				new DefaultResourceEventRuleHandler<RotaVisit>(RotaVisit.class, (source,event) -> handleRotaVisitUpdate(event)),
				new DefaultResourceEventRuleHandler<ServiceAgreement>(ServiceAgreement.class, (source,event) -> handleServiceAgreementUpdate(event))
				);
	}
	
	/**
	 * Filters a LinkedList copy of the visit's fulfillments. Example: with fulfillments
	 * referencing A and B and a condition matching A, only B is left, re-encoded and stored under
	 * the timerelationfulfillment property; if nothing matches, removeIf returns false and no
	 * write happens.
	 */
	private void removeFulfillment(ServiceVisit v, Function<TimeRelationFulfillment,Boolean> condition, Version sideEffect) {
		LinkedList<TimeRelationFulfillment> relations = new LinkedList<>(TimeRelationUtil.getTimeRelationFulfillments(v));
		if (relations.removeIf(f -> condition.apply(f) )) {
			String encoded = TimeRelationUtil.encodeTimeRelationFulfillments(relations);
			serviceVisitService.setResourceProperty(v.getId(), "timerelationfulfillment", encoded, serviceVisitService.getVersionModifierFactory().getVersionModifier(v, sideEffect));
		}
	}

	/**
	 * Only deletions are handled. Each fulfillment on the deleted visit names a partner visit, and
	 * that partner loses every fulfillment whose reference id is the deleted visit's id.
	 */
	private void handleVisitUpdate(VersionUpdateEvent<ServiceVisit> event) {
		ServiceVisit updated = event.getUpdated();
		
		/* Handle deletion */
		if (updated.isDeleted() && TimeRelationUtil.hasTimeRelations(updated)) {
			TimeRelationUtil.getTimeRelationFulfillments(updated).forEach(f -> {
				ServiceVisit v = serviceVisitService.getResource(f.getReferenceId());
				// Partners that are missing or not owned by the calendar are left unchanged.
				if (v != null && v.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
					removeFulfillment(v, x -> x.getReferenceId().equals(updated.getId()), updated.getVersion());
				}
			});
		}				
	}

	/**
	 * Ignores a rota visit's first version, since there is nothing to compare it with. A deletion
	 * empties the after set, so every earlier relation counts as dropped.
	 */
	private void handleRotaVisitUpdate(VersionUpdateEvent<RotaVisit> event) {
		RotaVisit updated = event.getUpdated();
		RotaVisit prev = event.getPreviousVersion();
		
		/* Handle deletion or updated relations */
		if (prev != null && (updated.isDeleted() || TimeRelationUtil.changedRelations(prev, updated))) {
			Set<TimeRelationFulfillment> before = TimeRelationUtil.getTimeRelationFulfillments(prev);
			Set<TimeRelationFulfillment> after = updated.isDeleted() ? Set.of() : TimeRelationUtil.getTimeRelationFulfillments(updated);
			// Relations are compared by reference id only, so a fulfillment whose partner stays
			// but whose other fields change is not treated as dropped.
			List<String> afterIds = after.stream().map(ResourceReference::getReferenceId).toList();
			before.stream().filter(c -> !afterIds.contains(c.getReferenceId()) ).forEach(c -> {
				// The search starts at today's date.
				// A visit refers to the partner's occurrence on its own date unless the relation is
				// already date-specific.
				for (ServiceVisit v : serviceVisitService.getResourcesBySource(RotaVisit.class, updated.getId(), LocalDate.now(), null)) {
					// The second test catches references stored in composed form, which is the
					// partner id joined with this visit's date.
					removeFulfillment(v, x -> x.getReferenceId().equals(c.getReferenceId()) || x.getReferenceId().equals(ServiceVisit.getComposedId(c.getReferenceId(), v.getDate())), updated.getVersion());
				}
			});
		}
	}

	/**
	 * A constraint counts as dropped when its id is missing from the updated agreement's
	 * constraints. A first version is ignored.
	 */
	private void handleServiceAgreementUpdate(VersionUpdateEvent<ServiceAgreement> e) {
		ServiceAgreement updated = e.getValue().getResource();
		ServiceAgreement prev = e.getPreviousVersion();
		if (prev != null && serviceAgreementTimeRelationUtil.changedConstraints(prev, updated)) {
			Set<TimeRelationConstraint> before = serviceAgreementTimeRelationUtil.getTimeRelationConstraints(prev);
			Set<TimeRelationConstraint> after = serviceAgreementTimeRelationUtil.getTimeRelationConstraints(updated);
			List<String> afterIds = after.stream().map(TimeRelationConstraint::getId).toList();
			before.stream().filter(c -> !afterIds.contains(c.getId())).forEach(c -> {
				// Visits of the updated agreement from today on, with deleted ones pruned, lose
				// the fulfillments tied to the dropped constraint's id.
				for (ServiceVisit v : ResourceUtil.pruneDeleted(serviceVisitService.getResourcesBySource(ServiceAgreement.class, updated.getId(), LocalDate.now(), null))) {
					removeFulfillment(v, x -> x.getConstraintId().equals(c.getId()), updated.getVersion());
				}
				for (ServiceVisit v : ResourceUtil.pruneDeleted(serviceVisitService.getResourcesBySource(ServiceAgreement.class, c.getReferenceId(), LocalDate.now(), null))) { // NB: Also get potential relations from the referencee which is not a relation any longer
					removeFulfillment(v, x -> x.getConstraintId().equals(c.getId()), updated.getVersion());
				}
			});		
		}
	}

}

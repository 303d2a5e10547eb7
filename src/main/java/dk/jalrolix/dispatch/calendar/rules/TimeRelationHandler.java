/*
 * Rewrites a visit's time relation fulfillments at the moment ownership passes from Rota to
 * Calendar. A reference without a rota date is turned into a composed id that includes this
 * visit's date. A reference that already has a date is kept. The rewritten set is encoded and
 * added to the update event as the "timerelationfulfillment" property.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class TimeRelationHandler extends AbstractResourceEventRule {


	private final ResourceEventHandler<ServiceVisit> serviceVisithandler = (source, event) -> {
		handleServiceVisit(event);
	};	

	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of(new DefaultResourceEventRuleHandler<ServiceVisit>(ServiceVisit.class, serviceVisithandler));
	}

	/**
	 * When time relations are added to a visit, they refer to RotaVisit instances. The visits
	 * are copied into calendar visits and we update the fulfillment representations with the
	 * issue date to avoid ambiguities.
	 */
	private void handleServiceVisit(VersionUpdateEvent<ServiceVisit> e) {
		ServiceVisit prev = e.getPreviousVersion();
		ServiceVisit v = e.getUpdated();
		// Creations and every other ownership change are skipped, so only the Rota to Calendar
		// handover triggers the rewrite.
		if (prev != null
				&& prev.getCurrentOwner() == ServiceVisit.Origin.Rota
				&& v.getCurrentOwner() == ServiceVisit.Origin.Calendar
				&& TimeRelationUtil.hasTimeRelations(v)) {
			Set<TimeRelationFulfillment> current = TimeRelationUtil.getTimeRelationFulfillments(v);
			Set<TimeRelationFulfillment> updated = current.stream().map(f -> {
				// A reference that already has a date is left unchanged, so running the rewrite
				// again gives the same set.
				if (ServiceVisit.getRotaDate(f.getReferenceId()) != null) {
					return f;
				} else {
					// For example, a reference X on a visit dated D becomes getComposedId(X, D),
					// which points at the partner visit generated for that same day.
					String id = ServiceVisit.getComposedId(f.getReferenceId(), v.getDate());
					return f.withReferenceId(id);
				}
			}).collect(Collectors.toSet());
			// The whole set is encoded, unchanged entries included.
			String encoded = TimeRelationUtil.encodeTimeRelationFulfillments(updated);
			e.addPropertyUpdate("timerelationfulfillment", encoded);
		}
	}
}

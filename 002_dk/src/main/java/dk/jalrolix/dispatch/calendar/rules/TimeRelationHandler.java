/*
 * Rewrites a service visit's time-relation fulfillments when an update hands the visit's current
 * owner from Rota to Calendar. Each fulfillment reference is combined with the visit's date, and
 * the re-encoded set is attached to the same update event as a property change.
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
    /**
     * The lambda ignores the event source and passes only the version update event to
     * handleServiceVisit.
     */
    private final ResourceEventHandler<ServiceVisit> serviceVisithandler = (source, event) -> handleServiceVisit(event);

    @Override
    public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
        return List.of(
                new DefaultResourceEventRuleHandler(ServiceVisit.class, serviceVisithandler));
    }

    /**
     * A null previous version means the visit is new, so no owner change can be detected and
     * nothing happens.
     */
    private void handleServiceVisit(VersionUpdateEvent<ServiceVisit> e) {
        ServiceVisit prev = e.getPreviousVersion();
        ServiceVisit visit = e.getUpdated();

        // is merge
        if (prev != null && prev.getCurrentOwner() == ServiceVisit.Origin.Rota &&
                visit.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
            if (TimeRelationUtil.hasTimeRelations(visit)) {
                Set<TimeRelationFulfillment> current = TimeRelationUtil.getTimeRelationFulfillments(visit);
                Set<TimeRelationFulfillment> updated = current.stream().map(f -> {
                    // do not update if already calendar
                    if (ServiceVisit.getRotaDate(f.getReferenceId()) != null) {
                        return f;
                    }
                    // The new reference id is composed from the old reference id and the merged
                    // visit's own date, with the constraint id and part carried over unchanged.
                    var id = ServiceVisit.getComposedId(f.getReferenceId(), visit.getDate());
                    return new TimeRelationFulfillment(id, f.getConstraintId(), f.getPart());
                }).collect(Collectors.toSet());
                var encoded = TimeRelationUtil.encodeTimeRelationFulfillments(updated);
                // The change goes onto the event under the "timerelationfulfillment" property
                // instead of through a separate service write.
                e.addPropertyUpdate("timerelationfulfillment", encoded);
            }
        }

    }
}

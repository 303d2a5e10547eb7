/*
 * Keeps master and slave visits consistent in both the Rota (RotaVisit) and the calendar
 * (ServiceVisit). A master lists its slaves as resource references in the "slaveVisits" property,
 * and a slave names its master id in "masterVisit". On each update, slaves dropped from a master's
 * list are deleted. A deleted slave is removed from its master's list. Changes to a master are
 * pushed to its slaves by deleting, creating or moving them. Every write uses a version modifier
 * built from the triggering update's version, which ties these follow-up changes to that update.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class SlaveVisitRule extends AbstractResourceEventRule {
    public static final String SLAVE_VISITS = "slaveVisits";
    public static final String MASTER_VISIT = "masterVisit";
    /**
     * Reads and encodes the reference set stored under SLAVE_VISITS; getReferencePropertyId
     * supplies the property name used when a master's list is written back.
     */
    public static final ResourceReferenceUtil referenceUtil = new ResourceReferenceUtil(SLAVE_VISITS);

    public static Set<ResourceReference> getSlaves(AbstractResource resource) {
        return referenceUtil.getResourceReferences(resource);
    }

    public static boolean isMasterOrSlaveVisit(AbstractResource resource) {
        return isMasterVisit(resource) || isSlaveVisit(resource);
    }

    public static boolean isMasterVisit(AbstractResource resource) {
        // A resource counts as a master as soon as it holds at least one slave reference; an empty
        // or absent list means not a master.
        return !getSlaves(resource).isEmpty();
    }

    public static String getMasterVisit(AbstractResource resource) {
        return resource.getProperty(MASTER_VISIT);
    }

    public static boolean isSlaveVisit(AbstractResource resource) {
        // A resource is a slave exactly when its "masterVisit" property is non-null; both handlers
        // test this before the master test, so a resource that is both is handled as a slave.
        return getMasterVisit(resource) != null;
    }

    private final ResourceEventHandler<ServiceVisit> serviceVisithandler = (source, event) -> handleServiceVisit(event);
    private final ResourceEventHandler<RotaVisit> rotaVisithandler = (source, event) -> handleRotaVisit(event);

    /**
     * Calendar-side service used for every ServiceVisit lookup and write in this rule.
     */
    private final ServiceVisitService routeCalendar;
    private final Rota rota;

    public SlaveVisitRule(ServiceVisitService serviceVisitService, Rota rota) {
        this.routeCalendar = serviceVisitService;
        this.rota = rota;
    }

    @Override
    public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
        return List.of(
                new DefaultResourceEventRuleHandler(ServiceVisit.class, serviceVisithandler),
                new DefaultResourceEventRuleHandler(RotaVisit.class, rotaVisithandler));
    }

    /**
     * Handles a Rota visit update in two stages: first it cleans up slaves that were dropped, then
     * it runs either the slave-deleted branch or the master-propagation branch.
     */
    private void handleRotaVisit(VersionUpdateEvent<RotaVisit> e) {
        RotaVisit updated = e.getUpdated();
        RotaVisit prev = e.getPreviousVersion();
        // slaves removed
        if (prev != null && isMasterVisit(prev)) {
            // Example: if the previous master listed {A, B} and the update lists {B}, then A is
            // looked up and deleted when it exists and is not already deleted; B is untouched
            // here.
            Set<String> updateSlaves = getSlaves(updated).stream().map(ResourceReference::getReferenceId).collect(Collectors.toSet());
            getSlaves(prev).stream().map(ResourceReference::getReferenceId).filter(s -> !updateSlaves.contains(s))
                    .map(rota::getResource)
                    .filter(slave -> slave != null && !slave.isDeleted())
                    .forEach(slave -> rota.deleteResource(slave.getId(), rota.getVersionModifierFactory().getVersionModifier(slave, updated.getVersion())));
        }
        if (isSlaveVisit(updated) && updated.isDeleted()) {
            // The master is resolved through the slave's "masterVisit" id.
            RotaVisit master = rota.getResource(getMasterVisit(updated));
            // remove
            if (!master.isDeleted()) {
                // The master's references are copied into a new HashSet so that the deleted slave
                // can be removed before the set is encoded and written back.
                Set<ResourceReference> refs = new HashSet<>(getSlaves(master));
                // The master is rewritten only when the deleted slave's id was actually in its
                // list; a second delete event for the same slave changes nothing.
                if (refs.removeIf(ref -> ref.getReferenceId().equals(updated.getId()))) {
                    var encoded = ResourceReferenceUtil.encodeResourceReferences(refs);
                    var vm = rota.getVersionModifierFactory().getVersionModifier(master, updated.getVersion());
                    rota.setResourceProperty(master.getId(), referenceUtil.getReferencePropertyId(), encoded, vm);
                }
            }
        } else if (isMasterVisit(updated)) {
            // handle slave updates
            var checkProperties = Set.of(
                    "frequency",
                    "deviations",
                    "deviationDates"
            );
            // Only changes to frequency and the deviation fields between the previous and updated
            // master are forwarded to existing slaves.
            var updatedProperties = ResourceUtil.getChangedProperties(e.getPreviousVersion(), updated, checkProperties);
            getSlaves(updated).forEach(ref -> {
                RotaVisit slave = rota.getResource(ref.getReferenceId());
                // A deleted master deletes every slave that still exists and is not already
                // deleted.
                if (updated.isDeleted()) {
                    if (slave != null && !slave.isDeleted()) {
                        var vm = rota.getVersionModifierFactory().getVersionModifier(slave, updated.getVersion());
                        rota.deleteResource(slave.getId(), vm);
                    }
                } else if (slave == null) {
                    // A referenced slave that does not exist is created under the reference id. It
                    // receives the master's checked properties, a link back to the master, and the
                    // master's customer, anchor date, route and time, starting from the null
                    // version.
                    var prop = new HashMap<String, String>();
                    prop.putAll(ResourceUtil.copyProperties(updated, checkProperties));
                    prop.put(MASTER_VISIT, updated.getId());
                    var movedSlave = RotaVisitFactory.createRotaVisit(ref.getReferenceId(), updated.getCustomer(), null, updated.getAnchorDate(), updated.getRoute(), updated.when(), prop, Version.getNullVersion());
                    var vm = rota.getVersionModifierFactory().getVersionModifier(movedSlave, updated.getVersion());
                    rota.setResource(movedSlave, vm);
                } else {
                    // An existing slave is rewritten only when its time differs from the master's
                    // or a checked property changed. It keeps its own route and receives only the
                    // changed properties.
                    if (!slave.when().equals(updated.when()) || !updatedProperties.isEmpty()) {
                        var movedSlave = RotaVisitFactory.createRotaVisit(slave, slave.getRoute(), updated.when(), updatedProperties);
                        var vm = rota.getVersionModifierFactory().getVersionModifier(slave, updated.getVersion());
                        rota.setResource(movedSlave, vm);
                    }
                }
            });
        }

    }

    /**
     * Calendar counterpart of handleRotaVisit. Here the current owner decides the outcome:
     * Calendar-owned visits may be deleted or updated, and Rota-owned visits get replaced by
     * Calendar-owned copies.
     */
    private void handleServiceVisit(VersionUpdateEvent<ServiceVisit> e) {
        ServiceVisit updated = e.getUpdated();
        ServiceVisit prev = e.getPreviousVersion();

        // slaves removed
        if (prev != null && isMasterVisit(prev)) {
            Set<String> updateSlaves = getSlaves(updated).stream().map(ResourceReference::getReferenceId).collect(Collectors.toSet());
            getSlaves(prev).stream().map(ResourceReference::getReferenceId).filter(s -> !updateSlaves.contains(s))
                    .map(routeCalendar::getResource)
                    .filter(slave -> slave != null && !slave.isDeleted())
                    .forEach(slave -> routeCalendar.deleteResource(slave.getId(), routeCalendar.getVersionModifierFactory().getVersionModifier(slave, updated.getVersion())));
        }
        if (isSlaveVisit(updated)) {
            // The master is resolved through the slave's "masterVisit" id.
            ServiceVisit master = routeCalendar.getResource(getMasterVisit(updated));
            if (updated.isDeleted()) {
                // remove
                if (!master.isDeleted() && master.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
                    Set<ResourceReference> refs = new HashSet<>(getSlaves(master));
                    if (refs.removeIf(ref -> ref.getReferenceId().equals(updated.getId()))) {
                        var encoded = ResourceReferenceUtil.encodeResourceReferences(refs);
                        var vm = routeCalendar.getVersionModifierFactory().getVersionModifier(master, updated.getVersion());
                        routeCalendar.setResourceProperty(master.getId(), referenceUtil.getReferencePropertyId(), encoded, vm);
                    }
                }
            } else {
                // merge
                if (master.getCurrentOwner() == ServiceVisit.Origin.Rota) {
                    var calendar = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, master, master.getRouteId(), master.when(), Map.of(), master.getVersion());
                    var vm = routeCalendar.getVersionModifierFactory().getVersionModifier(calendar, updated.getVersion());
                    routeCalendar.setResource(calendar, vm);
                }
            }
        } else if (isMasterVisit(updated)) {
            // handle slave updates
            var checkProperties = Set.of(
                    "state",
                    "cancelledState",
                    "cancellationId"
            );
            var updatedProperties = ResourceUtil.getChangedProperties(e.getPreviousVersion(), updated, checkProperties);
            getSlaves(updated).forEach(ref -> {
                ServiceVisit slave = routeCalendar.getResource(ref.getReferenceId());
                if (updated.isDeleted()) {
                    // When a master is deleted, only Calendar-owned slaves are deleted; Rota-owned
                    // slaves are left in place.
                    if (slave != null && !slave.isDeleted() && slave.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
                        var vm = routeCalendar.getVersionModifierFactory().getVersionModifier(slave, updated.getVersion());
                        routeCalendar.deleteResource(slave.getId(), vm);
                    }
                } else if (slave == null) {
                    // copy
                    var prop = new HashMap<String, String>();
                    prop.putAll(ResourceUtil.copyProperties(updated, checkProperties));
                    prop.put(MASTER_VISIT, updated.getId());
                    // A missing slave is created as Calendar-owned, starting from the null version
                    // and carrying the master's customer, route, time, checked properties and
                    // master link.
                    var newSlave = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, ref.getReferenceId(), updated.getCustomer(), null, updated.getRouteId(), updated.when(), prop, Version.getNullVersion());
                    var vm = routeCalendar.getVersionModifierFactory().getVersionModifier(newSlave, updated.getVersion());
                    routeCalendar.setResource(newSlave, vm);
                } else if (slave.getCurrentOwner() == ServiceVisit.Origin.Rota) {
                    // merge
                    var moved = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, slave, slave.getRouteId(), updated.when(), updatedProperties, slave.getVersion());
                    var vm = routeCalendar.getVersionModifierFactory().getVersionModifier(moved, updated.getVersion());
                    routeCalendar.setResource(moved, vm);
                } else if (!slave.when().equals(updated.when()) || !updatedProperties.isEmpty()) {
                    // copy
                    var moved = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, slave, slave.getRouteId(), updated.when(), updatedProperties, slave.getVersion());
                    var vm = routeCalendar.getVersionModifierFactory().getVersionModifier(moved, updated.getVersion());
                    routeCalendar.setResource(moved, vm);
                }
            });
        }
    }

    /**
     * Returns true when both resources hold equal slave reference sets, including when both are
     * empty; equality follows ResourceReference's equals.
     */
    public static boolean sameSlaves(AbstractResource a, AbstractResource b) {
        Set<ResourceReference> aIds = getSlaves(a);
        Set<ResourceReference> bIds = getSlaves(b);
        return Objects.equals(aIds, bIds);
    }

}

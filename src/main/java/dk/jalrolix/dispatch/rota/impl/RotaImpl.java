/*
 * Manages rota visits as versioned resources, recording each create, change and delete in a
 * resource transaction rather than writing directly. Updates are first checked against the route
 * service and for an anchor date, then aligned with the visit's parent, so children share their
 * parent's route and start time. Moves can carry a moved-on date that rewrites matching
 * deviations. Parent/child/orphan changes arrive as a familyMember property and re-place the child
 * relative to the parent's time slot. Every write funnels through setResource, which merges
 * properties with the previous version, and activate must run before any other call because it
 * wires the storage, helpers and rules.
 */
package dk.jalrolix.dispatch.rota.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.resource.InvalidUpdateException;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.VisitAdHocDescriptionUtil;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.rota.rules.AdjustCustomerAndServiceAgreementEventRule;
import dk.jalrolix.dispatch.rota.rules.MoveOnRouteFamilyUpdateRule;
import dk.jalrolix.dispatch.rota.rules.RotaVisitConsistencyPreUpdateRule;
import dk.jalrolix.dispatch.rota.rules.TimeRelationRotaCleanupEventRule;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.DeviatingWhen;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Also acts as the source lookup for visits, so changes to customers, service agreements or routes
 * can find the visits that depend on them.
 */
public class RotaImpl extends AbstractResourceService<RotaVisit> implements Rota, RotaService, ResourceBySourceService<RotaVisit> {
    /**
     * Built in activate with this service, so family lookups (children, parents) read through the
     * same storage and transactions.
     */
    private RotaVisitFamilyUtil familyUtil;
    private VisitAdHocDescriptionUtil<RotaVisit> adHocDescUtil;
    private RouteService routeService;
    /**
     * Not registered as a pre-update rule; updateResource calls it directly and only when it
     * reports itself enabled.
     */
    private MoveOnRouteFamilyUpdateRule routeFamilyPreRule;

    /**
     * The storage field is set before super.activate so the base class and the helpers built below
     * see the same storage. One pre-update rule and two event rules are registered here, and each
     * is added on every call.
     */
    public void activate(
                ResourceEventStream<Customer> customerEvents,
        PropertyService propertyService,
        ResourceEventStream<ServiceAgreement> serviceAgreementEvents,
        ResourcesStorageInterface<RotaVisit> storage,
        RouteService routeService) {
        this.storage = storage;
        super.activate(storage, propertyService);
        this.familyUtil = new RotaVisitFamilyUtil(this);
        this.adHocDescUtil = new VisitAdHocDescriptionUtil<>(propertyService);
        this.routeService = routeService;
        this.routeFamilyPreRule = new MoveOnRouteFamilyUpdateRule(propertyService, routeService);
        addPreUpdateRule(new RotaVisitConsistencyPreUpdateRule());
        addResourceEventRule(new AdjustCustomerAndServiceAgreementEventRule(this));
        addResourceEventRule(new TimeRelationRotaCleanupEventRule(this));
    }

    @Override
    public List<Class<? extends AbstractResource>> getSourceTypes() {
        // Employee is not listed, but getResourcesBySource still answers Employee lookups by going
        // through the routes.
        return Arrays.asList(ServiceAgreement.class, Customer.class, Route.class);
    }

    /**
     * Only a child being updated is realigned: it takes the parent's route and starts at the
     * parent's start time, keeping its own duration. For example, a parent starting at 480 and a
     * child update with duration 30 gives the child When(480, 30). The parent id is read from the
     * update first and falls back to the previous version. If no parent can be loaded, the update
     * is returned unchanged.
     */
    private RotaVisit applyParentValues(RotaVisit prev, RotaVisit updated, VersionModifier vm, ResourceTransaction<RotaVisit> transaction) {
        if (familyUtil.isUpdatedChild(prev, updated)) {
            ResourceUpdate<RotaVisit> parent =
                Optional.ofNullable(RotaVisitFamilyUtil.getParentId(updated))
                    .or(() -> Optional.ofNullable(RotaVisitFamilyUtil.getParentId(prev)))
                    .map(parentId -> getResource(parentId, vm, transaction))
                    .orElse(null);
            if (parent != null) {
                String routeId = parent.getResource().getRoute();
                When w = parent.getResource().when();
                When when = new When(w.getFrom(), updated.when().getDuration());
                return RotaVisitFactory.createRotaVisit(updated, routeId, when);
            }
        }
        return updated;
    }

    @Override
    protected void updateResource(RotaVisit updated, VersionModifier vm, ResourceTransaction<RotaVisit> transaction) {
        // Throws before anything is read if the route is unknown or the anchor date is missing.
        checkUpdateValid(updated);
        ResourceUpdate<RotaVisit> prevUpdate = getResource(updated.getId(), vm, transaction);
        RotaVisit prev = prevUpdate.getResource();
        // The modifier comes from the stored version, not from the caller, so the version check
        // and all writes below use the stored version's numbering.
        VersionModifier myModifier = prevUpdate.getVersionModifier();
        if (routeFamilyPreRule.enabled()) {
            updated = routeFamilyPreRule.apply(prev, updated);
        }
        updated = applyParentValues(prev, updated, vm, transaction);
        if (prev != null) {
            storage.checkVersion(myModifier, prev);
            if (isUpdateValid(prev, updated, transaction)) {
                // Valid updates always go through forceMove, which pins frequency and handles a
                // moved-on date even when nothing was moved.
                forceMove(prev, updated, myModifier, transaction);
                if (RotaVisitFamilyUtil.isParent(prev)) {
                    // A parent's update can carry per-child property updates keyed by child id;
                    // moveFamily applies them while moving every child to the parent's new slot.
                    Map<String, Map<String, String>> childUpdates = ResourceUtil.getChildProperties(updated);
                    moveFamily(updated, childUpdates, myModifier, transaction);
                }
            }
        } else {
            // No previous version, so this is a creation and the version rules in setResource
            // apply.
            setResource(updated, null, myModifier, transaction);
        }
        familyUtil.updateParents(prev, updated, myModifier, transaction, this);
    }

    /**
     * With a previous version, stored properties are merged with the new ones and saved as
     * Modified, so keys absent from r keep their old values. Without one, the visit is created.
     * Creation is rejected when the modifier's last version id is positive, so 0 or below is
     * required.
     */
    protected void setResource(RotaVisit r, RotaVisit prev, VersionModifier vm, ResourceTransaction<RotaVisit> transaction) {
        if (prev != null) {
            RotaVisit updated = getResourceUpdateInstance(r
                , ResourceUtil.mergeProperties(prev.getProperties(), r.getProperties())
                , Version.State.Modified
                , vm);
            transaction.add(updated, prev, vm, Version.State.Modified);
        } else {
            if (vm.getLastVersionId() > 0) {
                throw new InvalidUpdateException("Version must be <= 0 upon creation");
            }
            RotaVisit updated = getResourceUpdateInstance(r
                , Version.State.Created
                , vm);
            transaction.add(updated, null, vm, Version.State.Created);
        }
    }

    @Override
    public void addResourceProperties(String visitId
        , Map<String, String> propertyUpdate
        , VersionModifier modifier
        , ResourceTransaction<RotaVisit> transaction) {
        // A familyMember key switches to the family path, and none of the other keys in the map
        // are stored through the normal property update. A missing visit, or a type other than
        // Child or Orphan, leads to no change.
        if (propertyUpdate.containsKey("familyMember")) {
            ResourceFamilyMemberType changeFamilyStatus = RotaVisitFamilyUtil.getType(propertyUpdate);
            RotaVisit rv = getResource(visitId, transaction);
            if (rv != null) {
                // Slave visits are refused outright, before the requested type is looked at.
                if (SlaveVisitRule.isSlaveVisit(rv)) {
                    throw new InvalidUpdateException("Slave visit can not change family member type. visit=" + rv.getId());
                }
                if (changeFamilyStatus == ResourceFamilyMemberType.Child) {
                    joinFamily(rv, propertyUpdate, modifier, transaction);
                } else if (changeFamilyStatus == ResourceFamilyMemberType.Orphan) {
                    leaveFamily(rv, propertyUpdate, modifier, transaction);
                }
            }
        } else {
            // Plain properties are stored first. The visit is then re-read so that deviation
            // changes on a parent can be copied to each of its children.
            super.addResourceProperties(visitId, propertyUpdate, modifier, transaction);
            if (propertyUpdate.containsKey("deviations") || propertyUpdate.containsKey("deviationDates")) {
                // Deviations changed, propagate them to the family if this is a parent.
                RotaVisit parent = getResource(visitId, transaction);
                if (parent != null && RotaVisitFamilyUtil.isParent(parent)) {
                    updateFamilyProperties(parent, propertyUpdate, modifier, transaction);
                }
            }
        }
    }

    /**
     * The parent id comes from the update map, and an unknown parent aborts with an exception. The
     * child keeps its own anchor date and duration, but takes the parent's route and start time.
     */
    private void joinFamily(RotaVisit rv, Map<String, String> propertyUpdate, VersionModifier modifier, ResourceTransaction<RotaVisit> transaction) {
        RotaVisit p = getParent(propertyUpdate, transaction);
        if (p != null) {
            // When the routes differ, a Deleted version of the child as it stood is added first,
            // and the Modified version on the parent's route follows in the same transaction.
            if (!p.getRoute().equals(rv.getRoute())) {
                RotaVisit r = getResourceUpdateInstance(rv, Version.State.Deleted, modifier);
                transaction.add(r, rv, modifier, Version.State.Deleted);
            }
            // The update is copied so the child's merged deviations do not change the caller's
            // map.
            TreeMap<String, String> childProp = new TreeMap<>(propertyUpdate);
            RotaUtil.setMergedDeviationWhens(childProp, p.when(), p, rv);
            if (RotaVisitFamilyUtil.isOrphan(rv)) {
                // Only a visit that was an orphan gets a new ad hoc description on joining; a
                // child that moves from one parent to another keeps its own.
                childProp.put("adhocDesc", adHocDescUtil.getAdHocDescriptionChildJoiningFamily(p, rv));
            }
            Map<String, String> parentPropertyUpdate = new HashMap<>();
            // This may fill parentPropertyUpdate with a visit mode change for the parent, which
            // updateParents then applies alongside adding the child.
            ResourceFamilyUtil.checkAndSetVisitModeWhenJoiningFamily(rv, p, childProp, parentPropertyUpdate);
            RotaVisit updated = RotaVisitFactory.createRotaVisit(rv
                , rv.getAnchorDate()
                , p.getRoute()
                , new When(p.when().getFrom(), rv.when().getDuration())
                , childProp);
            setResource(updated, rv, modifier, transaction);
            familyUtil.updateParents(rv, updated, parentPropertyUpdate, modifier, transaction, this);
        } else {
            throw new InvalidUpdateException("Joining family with unknown parent. child=" + rv.getId() + ", parent=" + RotaVisitFamilyUtil.getParentId(propertyUpdate));
        }
    }

    /**
     * The parent is found from the visit's stored properties, not from the update. The caller's
     * propertyUpdate map is changed in place: its type is reset and the description and visit mode
     * are added.
     */
    private void leaveFamily(RotaVisit rv, Map<String, String> propertyUpdate, VersionModifier modifier, ResourceTransaction<RotaVisit> transaction) {
        RotaVisit p = getParent(rv.getProperties(), transaction);
        if (p != null) {
            // The leaving visit is still counted among the parent's children, so a size of 1 means
            // it is the last one.
            boolean isLastChild = familyUtil.getChildren(p).size() == 1;
            String newChildAdHocDescription = adHocDescUtil.getAdHocDescriptionChildLeavingFamily(p, rv, isLastChild);
            RotaVisitFamilyUtil.resetType(propertyUpdate);
            propertyUpdate.put("adhocDesc", newChildAdHocDescription);
            propertyUpdate.put("visitMode", p.getProperty("visitMode"));
            // The child is placed at the end of the parent's slot. For example, a parent ending at
            // 600 and a child of duration 45 gives a start of 555.
            When when = new When(p.when().getTo() - rv.when().getDuration(), rv.when().getDuration());
            RotaVisit updated = RotaVisitFactory.createRotaVisit(rv
                , rv.getAnchorDate(), p.getRoute(), when, propertyUpdate);
            setResource(updated, rv, modifier, transaction);
            // The child is removed from the parent by reporting it to the parent as Deleted, even
            // though the child visit itself is only modified.
            familyUtil.updateParent(p, rv, Version.State.Deleted, modifier, transaction, this);
        } else {
            // With no parent to be found, the visit simply becomes an orphan on its current route
            // and time, and a warning is logged.
            RotaVisitFamilyUtil.resetType(propertyUpdate);
            RotaVisit updated = RotaVisitFactory.createRotaVisit(rv
                , rv.getAnchorDate(), rv.getRoute(), rv.when(), propertyUpdate);
            setResource(updated, rv, modifier, transaction);
            log.log(Level.WARNING, "No family to leave from, id=" + rv.getId());
        }
    }

    /**
     * Each child gets its own copy of the update with deviations merged against the parent's When.
     * Each copy is written through addResourceProperties with a modifier built for that child's
     * own version.
     */
    private void updateFamilyProperties(RotaVisit p, Map<String, String> propertyUpdate, VersionModifier vm, ResourceTransaction<RotaVisit> transaction) {
        for (RotaVisit prev : familyUtil.getChildren(p)) {
            TreeMap<String, String> childProp = new TreeMap<>(propertyUpdate);
            RotaUtil.setMergedDeviationWhens(childProp, p.when(), p, prev);
            VersionModifier modifier = getVersionModifierFactory().getVersionModifier(prev, vm);
            addResourceProperties(prev.getId(), childProp, modifier, transaction);
        }
    }

    private RotaVisit getParent(Map<String, String> propertyUpdate, ResourceTransaction<RotaVisit> transaction) {
        String parentId = RotaVisitFamilyUtil.getParentId(propertyUpdate);
        // Returns null when the map carries no parent id, and callers treat that the same as an
        // unknown parent.
        return parentId != null ? getResource(parentId, transaction) : null;
    }

    /**
     * Route existence is checked through the route service, not the transaction, so a route
     * created in the same transaction may not count as existing.
     */
    private void checkUpdateValid(RotaVisit updated) {
        Route r = routeService.getResource(updated.getRoute());
        if (r == null) {
            throw new InvalidUpdateException("Rota visit refers to missing route="
                + updated.getRoute() + ", rotaVisit="
                + updated.getId());
        }
        if (updated.getAnchorDate() == null) {
            throw new InvalidUpdateException("Rota visit does not define anchor date, rotaVisit=" + updated.getId());
        }
    }

    /**
     * The branches are tested in order and only the first matching condition applies. A false
     * result means the update is logged and ignored. The slave and master cases instead throw,
     * which aborts the whole update.
     */
    private boolean isUpdateValid(RotaVisit prev, RotaVisit updated, ResourceTransaction<RotaVisit> transaction) {
        boolean valid = true;
        // Only a frequency that is present and different counts as a change; an update without a
        // frequency passes this check.
        if (Optional.ofNullable(updated.getProperty("frequency"))
                    .map(f -> !f.equals(prev.getProperty("frequency")))
                    .orElse(false)) {
            logInvalid(updated, "Rota visit can not change frequency. update ignored.");
            valid = false;
        } else if (RotaVisitFamilyUtil.isChild(prev) && !RotaVisitFamilyUtil.parentChanged(prev, updated)
                && wasMoved(prev, updated)) {
            logInvalid(updated, "Child Rota visit can not change start time or route.");
            valid = false;
        } else if (RotaVisitFamilyUtil.isParent(prev) && !RotaVisitFamilyUtil.isParent(updated)
                && changedFamilyType(updated)) {
            logInvalid(updated, "Parent Rota visit can not change family member type. update ignored.");
            valid = false;
        } else if (SlaveVisitRule.isSlaveVisit(prev)) {
            if (changedFamilyType(updated)) {
                throwInvalidUpdateException(updated, "Slave visit can not change family member type.");
                valid = false;
            }
            if (!whenMacthesMaster(prev, updated, transaction)) {
                throwInvalidUpdateException(updated, "Slave visit can not change when different from master.");
                valid = false;
            }
        } else if (SlaveVisitRule.isMasterVisit(prev) && changedFamilyType(updated)) {
            throwInvalidUpdateException(updated, "Master visit can not change family member type.");
            valid = false;
        }
        return valid;
    }

    /**
     * Logs and then always throws, so it never returns to its caller.
     */
    private void throwInvalidUpdateException(RotaVisit updated, String msg) {
        String m = msg + " visit=" + updated.getId();
        log.log(Level.WARNING, m);
        throw new InvalidUpdateException(m);
    }

    private void logInvalid(RotaVisit updated, String msg) {
        log.log(Level.WARNING, msg + "id=" + updated.getId());
    }

    /**
     * Any familyMember value counts as a change, even one equal to the current type.
     */
    private boolean changedFamilyType(RotaVisit updated) {
        return updated.getProperty("familyMember") != null;
    }

    /**
     * Returns false when the slave names no master, when the master cannot be loaded, or when the
     * Whens differ.
     */
    private boolean whenMacthesMaster(RotaVisit prev, RotaVisit updated, ResourceTransaction<RotaVisit> transaction) {
        return Optional.ofNullable(SlaveVisitRule.getMasterVisit(prev))
            .map(id -> getResource(id, transaction))
            .filter(m -> m.when().equals(updated.when()))
            .isPresent();
    }

    private boolean wasMoved(RotaVisit prev, RotaVisit updated) {
        // Start times are compared as plain numbers and routes by equals; a change of duration
        // alone does not count as a move.
        return prev.when().getFrom() != updated.when().getFrom() || !prev.getRoute().equals(updated.getRoute());
    }

    /**
     * Every child is moved to the parent's start time and route, keeping its own duration.
     */
    private void moveFamily(RotaVisit parent, Map<String, Map<String, String>> childPropertyUpdates, VersionModifier vm, ResourceTransaction<RotaVisit> transaction) {
        for (RotaVisit prev : familyUtil.getChildren(parent, transaction)) {
            When when = new When(parent.when().getFrom(), prev.when().getDuration());
            TreeMap<String, String> propertyUpdate = new TreeMap<>(
                    childPropertyUpdates.getOrDefault(prev.getId(), Collections.emptyMap()));
            propertyUpdate.put("movedOnDate", parent.getProperty("movedOnDate"));
            // The anchor date is read before the stored properties are copied in, so an anchor
            // date in the child update or the moved-on date wins over the stored one. If neither
            // gives a date, the child's current anchor date is kept.
            LocalDate anchorDate = RotaVisitFactory.getAnchorDate(propertyUpdate);
            anchorDate = anchorDate != null ? anchorDate : prev.getAnchorDate();
            // Stored child properties overwrite any entry with the same key from the child update.
            propertyUpdate.putAll(prev.getProperties());
            RotaUtil.setMergedDeviationWhens(propertyUpdate, when, parent, prev);
            RotaVisit updated = new RotaVisitImpl(
                prev.getId(),
                prev.getCustomer(),
                prev.getServiceAgreement(),
                anchorDate,
                parent.getRoute(),
                when,
                propertyUpdate,
                prev.getVersion());
            // Each child gets a modifier for its own version, so its version check is independent
            // of the parent's.
            forceMove(prev, updated, getVersionModifierFactory().getVersionModifier(prev, vm), transaction);
        }
    }

    /**
     * Releases all children of a parent before the parent is deleted. Master and slave visits are
     * refused.
     */
    private void resolveFamily(RotaVisit parent, VersionModifier vm, ResourceTransaction<RotaVisit> transaction) {
        if (SlaveVisitRule.isMasterOrSlaveVisit(parent)) {
            throwInvalidUpdateException(parent, "Master or slave visit can not change family member type.");
        }
        int from = parent.when().getFrom();
        List<RotaVisit> children = familyUtil.getChildren(parent, transaction);
        // Exactly one index, chosen by the description helper, gets the description for a child
        // that inherits the parent's role.
        int indexOfChildThatShouldInheritParent =
            adHocDescUtil.getIndexOfChildThatShouldInheritParent(parent, children);
        for (int i = 0; i < children.size(); i++) {
            RotaVisit rv = familyUtil.getChildren(parent).get(i);
            Map<String, String> prop = new TreeMap<>();

            RotaVisitFamilyUtil.resetType(prop);
            boolean shouldChildInheritParent = i == indexOfChildThatShouldInheritParent;
            prop.put("adhocDesc"
                , adHocDescUtil.getAdHocDescriptionChildLeavingFamily(parent, rv, shouldChildInheritParent));
            prop.put("visitMode", parent.getProperty("visitMode"));
            // Children are laid out back to back from the parent's start. For example, with a
            // start of 480 and durations 30 and 45, the children start at 480 and 510.
            When when = new When(from, rv.when().getDuration());
            // Only type, description and visit mode are given here. setResource merges them with
            // the child's stored properties, so the child's other properties survive.
            RotaVisit updated = new RotaVisitImpl(
                rv.getId(),
                rv.getCustomer(),
                rv.getServiceAgreement(),
                rv.getAnchorDate(),
                parent.getRoute(),
                when,  prop,
                rv.getVersion());
            forceMove(rv, updated, getVersionModifierFactory().getVersionModifier(rv, vm), transaction);
            from += rv.when().getDuration();
        }
    }

    @Override
    protected void deleteResource(String visitId, Map<String, String> propertyUpdate, VersionModifier modifier, ResourceTransaction<RotaVisit> transaction) {
        RotaVisit v = getResource(visitId, transaction, ResourceBranchFilter.trunk);
        if (v != null && v.isTentative()) {
            throw new InvalidUpdateException("Can not remove tentative visit. Rollback first");
        }
        if (RotaVisitFamilyUtil.isParent(v)) {
            resolveFamily(v, modifier, transaction);
        }
        RotaVisit r;
        // A non-null property map is merged into the deleted version, so the delete can carry
        // final property values.
        if (propertyUpdate != null) {
            r = getResourceUpdateInstance(v, ResourceUtil.mergeProperties(v.getProperties(), propertyUpdate), Version.State.Deleted, modifier);
        } else {
            r = getResourceUpdateInstance(v, Version.State.Deleted, modifier);
        }
        transaction.add(r, v, modifier, Version.State.Deleted);
        familyUtil.updateParents(v, r, modifier, transaction, this);
    }

    /**
     * Pins frequency to the previous value and strips childUpdates and the moved-on date, so none
     * of these are stored from the update. The result is then written as a modification of prev.
     */
    private void forceMove(RotaVisit prev, RotaVisit updated, VersionModifier modifier, ResourceTransaction<RotaVisit> transaction) {
        Map<String, String> properties = new TreeMap<>(updated.getProperties());
        properties.put("frequency", prev.getProperty("frequency"));
        properties.remove("childUpdates");
        String encoded = properties.remove("movedOnDate");
        LocalDate movedOnDate = RotaVisitFactory.getMovedByDate(encoded);
        LocalDate anchorDate = updated.getAnchorDate();
        // Without a moved-on date, deviations and the update's anchor date are left as they are.
        if (movedOnDate != null) {
            // Visits whose frequency is every nth week do not get their deviations rewritten on a
            // move.
            if (prev.getFrequency().getKind() != VisitFrequency.Kind.EveryNthWeek) {
                properties.putAll(getDeviationsUpdate(prev, updated, movedOnDate));
            }
            // Daily-like frequencies keep their old anchor date, since moving such a visit does
            // not shift which days it falls on.
            if (keepAnchorDate(prev.getFrequency())) {
                anchorDate = prev.getAnchorDate();
            }
        }
        RotaVisit updatedDeviations = RotaVisitFactory.createRotaVisit(updated
            , anchorDate, updated.getRoute(), updated.when(), properties);
        setResource(updatedDeviations, prev, modifier, transaction);
    }

    private boolean keepAnchorDate(VisitFrequency visitFrequency) {
        // Daily, Undefined, or every nth day with every == 1 count; every nth day with every == 2
        // does not.
        return visitFrequency.getKind() == VisitFrequency.Kind.Daily
            || visitFrequency.getKind() == VisitFrequency.Kind.Undefined
            || visitFrequency.getKind() == VisitFrequency.Kind.EveryNthDay && visitFrequency.every() == 1;
    }

    /**
     * A date-specific deviation on the moved-on date is checked first; if there is none, or it
     * does not deviate in its start, the weekday deviation is checked. The matching deviation's
     * start is moved to the new start, and the whole date or weekday deviation set is written
     * back. If neither applies, an empty map is returned and no deviation properties change.
     */
    private Map<String, String> getDeviationsUpdate(RotaVisit prev, RotaVisit rv, LocalDate movedOnDate) {
        Map<String, String> properties = new TreeMap<>();
        DeviatingWhen dw = RotaUtil.getDeviatingWhenByDate(prev, movedOnDate);
        if (dw != null && dw.isFromDeviating()) {
            Map<LocalDate, DeviatingWhen> deviations = RotaUtil.getWhenDeviationByDate(prev, null);
            deviations.put(movedOnDate, dw.deviateFrom(rv.when().getFrom()));
            RotaUtil.setWhenDeviationDates(properties, deviations);
        } else {
            DayOfWeek dayOfweek = DayOfWeek.getDayOfWeek(movedOnDate);
            dw = RotaUtil.getDeviatingWhen(prev, dayOfweek);
            if (dw != null && dw.isFromDeviating()) {
                Map<DayOfWeek, DeviatingWhen> deviations = RotaUtil.getWhenDeviation(prev, null);
                deviations.put(dayOfweek, dw.deviateFrom(rv.when().getFrom()));
                RotaUtil.setWhenDeviations(properties, deviations);
            }
        }
        return properties;
    }

    @Override
    public List<RotaVisit> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId, ResourceBranchFilter branchFilter) {
        // Employees are not a direct source of visits. Their routes are found first, then the
        // visits on each route are read from storage and joined into one list.
        if (Employee.class.equals(sourceType)) {
            List<Route> routes = routeService.getResourcesBySource(Employee.class, sourceId);
            return routes.stream()
                    .map(r -> storage.getResourcesBySource(Route.class, r.getId(), branchFilter))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }
        return super.getResourcesBySource(sourceType, sourceId, branchFilter);
    }

    @Override
    public RotaVisit getResourceUpdateInstance(RotaVisit model, Map<String, String> properties, Version v) {
        return new RotaVisitImpl(model.getId(), model.getCustomer(), model.getServiceAgreement(), model.getAnchorDate(), model.getRoute(), model.when(), properties, v);
    }
}

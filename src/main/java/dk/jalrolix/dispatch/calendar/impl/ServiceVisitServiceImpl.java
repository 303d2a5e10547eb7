/*
 * Keeps calendar service visits in versioned storage by turning updates, deletions, property
 * changes and branch pulls into entries on a ResourceTransaction. activate must run first, because
 * it wires storage, the collaborating services, the feature monitors and the event rules. An
 * update resolves the previous visit, applies the route-family pre-rule, and pins children to
 * their parent's route and start. It then validates family, master/slave and completed-state rules
 * before moving or creating the visit and updating its parents. Property updates that carry a
 * family member type become join or leave operations, and state changes on a parent spread to
 * matching children. Read methods dispatch on the source class and then handle deleted entries
 * according to the branch filter.
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.calendar.VisitCancelledState;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.calendar.rules.CancelledVisitReplacementRule;
import dk.jalrolix.dispatch.calendar.rules.MoveOnRouteFamilyUpdateRule;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.calendar.rules.SuspendVisitEventRule;
import dk.jalrolix.dispatch.calendar.rules.TimeRelationHandler;
import dk.jalrolix.dispatch.cancellation.CancellationService;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.database.StorageException;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.resource.InvalidUpdateException;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.VisitAdHocDescriptionUtil;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Calendar-side service for ServiceVisit resources. Every write it makes is added to a
 * ResourceTransaction rather than written to storage directly.
 */
public class ServiceVisitServiceImpl extends AbstractResourceService<ServiceVisit> implements ServiceVisitService {

    /**
     * Collaborators assigned in activate; they stay null until activate has run.
     */
    protected RouteService routeService;
    protected DayRouteService dayRouteService;
    protected ServiceAgreementService serviceAgreementService;
    protected CustomerService customerService;

    /**
     * Built in activate around this service, so that children lookups and parent updates go back
     * through this instance.
     */
    private ServiceVisitFamilyUtil familyUtil;
    /**
     * Produces the "adhocDesc" text written when a child joins or leaves a family.
     */
    private VisitAdHocDescriptionUtil<ServiceVisit> adHocDescUtil;
    
    /**
     * When enabled, checkCompletedStateViolation returns at once, so completed visits may be moved
     * or changed freely.
     */
    private FeatureConfigurationMonitor allowUpdateOfCompletedVisits;
    /**
     * When enabled, a visit may become completed without an assigned employee. The other
     * completed-visit rules still apply.
     */
    private FeatureConfigurationMonitor allowCompletedVisitsWithNoEmployee;
    /**
     * Rule that may rewrite an incoming update before anything else in updateResource, and only
     * while it reports itself enabled.
     */
    private MoveOnRouteFamilyUpdateRule routeFamilyPreRule;

    /**
     * Must be called before any other method. It configures storage, sets every collaborator and
     * feature monitor, and registers three event rules.
     */
    public void activate(ResourcesStorageInterface<ServiceVisit> storage, PropertyService propertyService,
            RouteService routeService, DayRouteService dayRouteService,
            ServiceAgreementService serviceAgreementService, CustomerService customerService,
            CancellationService cancellationService) {

        // History is switched on in the storage's resource stream before the base activation
        // receives the storage.
        storage.setUseHistoryInResourceStream(true);
        activate(storage, propertyService);

        this.serviceAgreementService = serviceAgreementService;
        this.customerService = customerService;
        this.routeService = routeService;
        this.dayRouteService = dayRouteService;
        familyUtil = new ServiceVisitFamilyUtil(this);
        adHocDescUtil = new VisitAdHocDescriptionUtil<>(propertyService);
        allowUpdateOfCompletedVisits = VisitLifeCycleState.getAllowUpdateOfCompletedVisitsMonitor(propertyService);
        allowCompletedVisitsWithNoEmployee = VisitLifeCycleState.getAllowCompletedVisitsWithNoEmployee(propertyService);
        routeFamilyPreRule = new MoveOnRouteFamilyUpdateRule(propertyService, routeService, dayRouteService);

        // The three rules are created here and registered below in the order suspend, time
        // relation, cancelled replacement.
        SuspendVisitEventRule suspendVisitEventRule = new SuspendVisitEventRule(this, serviceAgreementService, storage);
        TimeRelationHandler timeRelationHandler = new TimeRelationHandler();
        CancelledVisitReplacementRule cancelledVisitReplacementHandler = new CancelledVisitReplacementRule(this, cancellationService);
        
        addResourceEventRule(suspendVisitEventRule);
        addResourceEventRule(timeRelationHandler);
        addResourceEventRule(cancelledVisitReplacementHandler);
    }

    /**
     * Returns the stored visit only if its version branch fits the request. Because && binds
     * tighter than ||, the test reads (includeTrunk and trunk) or same branch id. For example,
     * with includeTrunk false, a visit stored on trunk is returned only when the trunk branch id
     * equals the requested one.
     */
    @Override
    protected ServiceVisit getResourceInStorage(String id, ResourceBranchFilter branch, boolean includeTrunk) {
        ServiceVisit r = storage.getResource(id, branch);
        if (r != null) {
            ResourceBranchFilter b = r.getVersion().getBranch();
            if(includeTrunk && b.isTrunk() || b.getBranchId().equals(branch.getBranchId())) {
                return r;
            }
        }
        return null;
    }

    /**
     * When the family utility reports the update as a child update, the child is rebuilt on its
     * parent's route, date and start time, but keeps its own duration. For example, a parent on
     * route R, date D, from 480 and a child of duration 30 give the child R, D, 480 and 30. If no
     * parent is found, the update is returned unchanged.
     */
    private ServiceVisit applyParentValues(ServiceVisit prev, ServiceVisit updated, VersionModifier vm, ResourceTransaction<ServiceVisit> transaction) {
        if(familyUtil.isUpdatedChild(prev, updated)) {
            // The parent id is taken from the update first and from the previous visit second, so
            // an update that drops the parent id still follows the old parent.
            ResourceUpdate<ServiceVisit> parent = Optional.ofNullable(ServiceVisitFamilyUtil.getParentId(updated))
                    .or(() -> Optional.ofNullable(ServiceVisitFamilyUtil.getParentId(prev)))
                    .map(parentId -> getResource(parentId, vm, transaction))
                    .orElse(null);
            if(parent != null) {
                
                String routeId = parent.getResource().getRouteId();
                
                WhenDate w = parent.getResource().when();
                WhenDate when = new WhenDate(w.getLocalDate(), w.getFrom(), updated.when().getDuration());
                
                return ServiceVisitFactory.createServiceVisit(updated, routeId, when);
            }
        }
        return updated;
    }

    /**
     * Resolves the previous visit, adjusts the update, validates it, and then writes it as a move
     * or a creation. The parent bookkeeping comes last.
     */
    @Override
    protected void updateResource(ServiceVisit updated, VersionModifier modifier, ResourceTransaction<ServiceVisit> transaction) {
        // The result holds both the previous visit (null for a new one) and the modifier that
        // every write below uses.
        ResourceUpdate<ServiceVisit> prevUpdate = getResource(updated.getId(), modifier, transaction);
        ServiceVisit prev = prevUpdate.getResource();
        VersionModifier myModifier = prevUpdate.getVersionModifier();

        if(routeFamilyPreRule.enabled()) {
            updated = routeFamilyPreRule.apply(prev, updated);
        }
        // Runs before validation. A child's attempted change of route or start is replaced by the
        // parent's values, so isUpdateValid sees a move only if the parent itself differs from the
        // previous visit.
        updated = applyParentValues(prev, updated, myModifier, transaction);
        
        if (prev != null) {
            // A false result skips the write without an exception, while the slave and master
            // violations throw inside the check.
            if(isUpdateValid(prev, updated, transaction)) {
                // The employee assignment is looked up from day routes for the updated visit. Move
                // and duration flags compare the previous visit with the adjusted update.
                checkCompletedStateViolation(prev, 
                        DayRouteUtil.isEmployeeAssigned(dayRouteService, updated), 
                        wasMoved(prev, updated),
                        durationChanged(prev, updated),
                        ResourceFamilyUtil.isFamilyMemberUpdate(updated),
                        VisitLifeCycleState.getState(updated), 
                        modifier);
                // A sorted copy, so that children ids can be added without changing the update's
                // own properties.
                Map<String, String> propertyUpdate = new TreeMap<>(updated.getProperties());
                // Only a calendar-owned update of a visit that was a parent drags its children
                // along to the new route and time.
                if(updated.getCurrentOwner() == ServiceVisit.Origin.Calendar && ServiceVisitFamilyUtil.getType(prev) == ResourceFamilyMemberType.Parent) {
                    List<ResourceReference> children = moveFamily(prev, updated, myModifier, transaction);
                    // moveFamily returns ids only when ownership passes from Rota to Calendar; in
                    // that case they are stored as the parent's children ids.
                    if(children != null) {
                        ResourceFamilyUtil.setChildrenIds(propertyUpdate, new HashSet<>(children));
                    }
                }
                // The move re-reads the current visit by id instead of reusing the previous visit,
                // and applies the merged property update.
                moveVisit(updated.getId(), updated.getRouteId(), updated.when(), propertyUpdate, myModifier, transaction);
            }
        } else {
            // No previous visit exists, so the update is written as a new calendar-owned visit
            // with a Created version.
            createVisit(updated.getId(), updated.getCustomer(), updated.getServiceAgreement(), updated.getRouteId(), updated.when(), updated.getProperties(), myModifier, transaction);
        }
        
        // Parent bookkeeping happens only for calendar-owned updates, and the previous visit may
        // be null here.
        if(updated.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
            familyUtil.updateParents(prev, updated, myModifier, transaction, this);
        }
    }

    /**
     * Looks up the visit by id and throws InvalidUpdateException when it does not exist, then
     * delegates to the overload below.
     */
    protected void moveVisit(String visitId, String toRoute, WhenDate newTime, Map<String, String> propertyUpdate, VersionModifier modifier, ResourceTransaction<ServiceVisit> transaction) {
        ResourceUpdate<ServiceVisit> prevUpdate = getResource(visitId, modifier, transaction);
        ServiceVisit existingVisit = prevUpdate.getResource();
        if(existingVisit == null) {
            throw new InvalidUpdateException("Visit not found: " + visitId);
        }
        moveVisit(existingVisit, toRoute, newTime, propertyUpdate, modifier, transaction);
    }

    /**
     * Writes the visit at its new route and time as a calendar-owned Modified version. When the
     * route or the day changes, a Deleted version at the old place is queued before the new
     * version.
     */
    protected void moveVisit(ServiceVisit visit, String toRoute, WhenDate newTime, Map<String, String> propertyUpdate,
            VersionModifier modifier, ResourceTransaction<ServiceVisit> transaction) {
        // The version check runs outside the try block, so its failure reaches the caller
        // unwrapped.
        storage.checkVersion(modifier, visit);
        // A tentative visit needs a tentative modifier. A committed visit may still be moved
        // tentatively.
        if(visit.isTentative() && !modifier.isTentative()) {
            throw new InvalidUpdateException("Cannot move a tentative visit non-tentatively. Commit first");
        }
        try {
            // Starts from the existing properties, and the update is laid on top, so its keys win.
            Map<String, String> prop = new TreeMap<>(visit.getProperties());
            prop.putAll(propertyUpdate);
            
            // check for route change and move
            if (!toRoute.equals(visit.getRouteId()) || !newTime.sameDayAs(visit.when())) {

                boolean resetToOrigin = false;

                if(!resetToOrigin) {
                    // The Deleted version keeps the old route and date and the visit's own
                    // properties, marking it as gone from its old slot.
                    ServiceVisit deleted = getResourceUpdateInstance(visit, visit.getProperties(), getVersion(modifier, Version.State.Deleted));
                    setResource(deleted, visit, modifier, transaction);
                }
            }
            ServiceVisit v = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, visit, toRoute, newTime, prop, getVersion(modifier, Version.State.Modified));
            // setResource records this as Modified or Created depending on who owned the visit
            // before.
            setResource(v, visit, modifier, transaction);
            
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Could not move service visit id=" + visit.getId(), ex);
            throw new InvalidUpdateException("Could not move service visit id=" + visit.getId());
        }
    }

    /**
     * Queues a Deleted version of the visit, optionally with merged properties. A parent's
     * children are moved out first, and the parents are told about the deletion last.
     */
    @Override
    protected void deleteResource(String visitId, Map<String, String> propertyUpdate, 
            VersionModifier modifier, ResourceTransaction<ServiceVisit> transaction) {
        // The lookup branch follows the modifier's tentative flag.
        ServiceVisit v = getResource(visitId, transaction, TentativeFilter.getBranch(modifier.isTentative()));
        if(v != null && v.isTentative()) {
            throw new InvalidUpdateException("Can not remove tentative visit. Rollback first");
        }

        if(RotaVisitFamilyUtil.isParent(v)) {
            // Children are laid out and orphaned before the parent's Deleted entry is queued.
            resolveFamily(v, modifier, transaction);
        }

        ServiceVisit r;
        // Without a property update, the Deleted version keeps the visit's existing properties.
        if (propertyUpdate != null) {
            r = getResourceUpdateInstance(v, ResourceUtil.mergeProperties(v.getProperties(), propertyUpdate), 
                    Version.State.Deleted, modifier);
        } else {
            r = getResourceUpdateInstance(v, Version.State.Deleted, modifier);
        }
        transaction.add(r, v, modifier, Version.State.Deleted);
                
        // Receives the Deleted version, so the family utility works with the visit as it is after
        // deletion.
        familyUtil.updateParents(v, r, modifier, transaction, this);
    }

    /**
     * Only the first matching branch is checked. Child moves and parent type changes are logged
     * and rejected with false, while slave and master violations throw.
     */
    private boolean isUpdateValid(ServiceVisit prev, ServiceVisit updated, ResourceTransaction<ServiceVisit> transaction) {
        boolean valid = true;
        if(ServiceVisitFamilyUtil.isChild(prev) && wasMoved(prev, updated)) {
            logInvalid(updated, "Child ServiceVisit can not change start time or route.");
            valid = false;
        } else if(ServiceVisitFamilyUtil.isParent(prev) && !ServiceVisitFamilyUtil.isParent(updated) && changedFamilyType(updated)) {
            logInvalid(updated, "Parent ServiceVisit can not change family member type. update ignored.");
            valid = false;
        } else if(SlaveVisitRule.isSlaveVisit(prev)) {
            if(changedFamilyType(updated)) {
                throwInvalidUpdateException(updated, "Slave visit can not change family member type .");
            }
            if(!whenMacthesMaster(prev, updated, transaction)) {
                throwInvalidUpdateException(updated, "Slave visit can not change when different from master.");
            }
        } else if (SlaveVisitRule.isMasterVisit(prev) && changedFamilyType(updated)) {
            throwInvalidUpdateException(updated, "Master visit can not change family member type.");
            valid = false;
        }
        return valid;
    }

    /**
     * Logs a warning with the visit id appended to the message.
     */
    private void logInvalid(ServiceVisit updated, String msg) {
        log.log(Level.WARNING, msg+"id="+updated.getId());
    }

    /**
     * Logs the message with the visit id and then throws it as InvalidUpdateException.
     */
    private void throwInvalidUpdateException(ServiceVisit updated, String msg) {
        String m = msg+" visit="+ updated.getId();
        log.log(Level.WARNING, m);
        throw new InvalidUpdateException(m);
    }

    /**
     * Applies the rules for completed visits unless the feature allows it or the new editor is
     * system-encoded or any-user. The employee rule can additionally be lifted by its own feature.
     */
    private void checkCompletedStateViolation(ServiceVisit prev, boolean assignedEmployee, 
            boolean wasMoved, boolean durationChanged, boolean isFamilyUpdate, 
            VisitLifeCycleState updateState, VersionModifier modifier) {
        if(allowUpdateOfCompletedVisits.isEnabled() || Version.isSystemEncoded(modifier.getNewEditor()) || Version.isAnyUser(modifier.getNewEditor())) {
            return;
        }
        
        // a completed visit cannot move, change duration or family, and can only change state to accepted or completed
        if (VisitLifeCycleState.isCompleted(prev) && 
                (wasMoved || durationChanged || isFamilyUpdate || 
                        updateState != null && !Set.of(VisitLifeCycleState.Accepted, VisitLifeCycleState.Completed).contains(updateState))) {
            throw new InvalidUpdateException("Completed visit can not move or change family and only change state to accepted. visit="+prev.getId());
        }
        
        // This feature lifts only the employee rule below. The completed-visit rule above has
        // already been applied.
        if(allowCompletedVisitsWithNoEmployee.isEnabled()) {
            return;
        }

        // if not completed cannot become completed with no employee
        if(!VisitLifeCycleState.isCompleted(prev) && updateState == VisitLifeCycleState.Completed && !assignedEmployee) {
            throw new InvalidUpdateException("Can not completed visit with no employee. visit="+prev.getId());
        }
    }

    /**
     * True whenever the visit carries a "familyMember" property at all, whatever its value.
     */
    private boolean changedFamilyType(ServiceVisit updated) {
        return updated.getProperty("familyMember") != null;
    }

    /**
     * False when the slave has no master id or the id resolves to null, because Optional.map turns
     * a null result into empty.
     */
    private boolean whenMacthesMaster(ServiceVisit prev, ServiceVisit updated, ResourceTransaction<ServiceVisit> transaction) {
        return Optional.ofNullable(SlaveVisitRule.getMasterVisit(prev))
                .map(id -> getResource(id, transaction))
                .filter(m -> m.when().equals(updated.when()))
                .isPresent();
    }

    /**
     * Moved means a different start, route or date. Start values are compared with != and duration
     * changes are not counted.
     */
    private boolean wasMoved(ServiceVisit prev, ServiceVisit updated) {
        return prev.when().getFrom() != updated.when().getFrom() || !prev.getRouteId().equals(updated.getRouteId()) || !prev.when().getLocalDate().equals(updated.when().getLocalDate());
    }
    
    /**
     * Compares only the durations of the two times.
     */
    private boolean durationChanged(ServiceVisit prev, ServiceVisit updated) {
        return prev.when().getDuration() != updated.when().getDuration();
    }

    /**
     * Applies a property update to a calendar-owned visit. Visits with any other owner are left
     * untouched without an error.
     */
    @Override
    protected void addResourceProperties(String visitId, Map<String, String> propertyUpdate, 
            VersionModifier modifier, ResourceTransaction<ServiceVisit> transaction) {
        
        ServiceVisit v = getResource(visitId, transaction, TentativeFilter.include);
        if(v.getCurrentOwner() != ServiceVisit.Origin.Calendar) {
            return;
        }

        // check the rules for completed visits
        VisitLifeCycleState updateState = VisitLifeCycleState.getState(propertyUpdate);
        // A property update never moves a visit or changes its duration, so both flags are passed
        // as false.
        checkCompletedStateViolation(v, 
                DayRouteUtil.isEmployeeAssigned(dayRouteService, v), 
                false, 
                false,
                ResourceFamilyUtil.isFamilyMemberUpdate(propertyUpdate),
                updateState,
                modifier);
        
        // A "familyMember" key turns the update into a join or a leave. Family types other than
        // Child and Orphan write nothing in this branch.
        if(propertyUpdate.containsKey("familyMember")) {

            if(SlaveVisitRule.isMasterOrSlaveVisit(v)) {
                throwInvalidUpdateException(v, "Master or slave visit can not change family member type.");
            }

            ResourceFamilyMemberType changeFamilyStatus = ServiceVisitFamilyUtil.getType(propertyUpdate);
            if(v != null) {
                if(changeFamilyStatus == ResourceFamilyMemberType.Child) {
                    joinFamily(v, propertyUpdate, modifier, transaction);
                } else if (changeFamilyStatus == ResourceFamilyMemberType.Orphan) {
                    leaveFamily(v, propertyUpdate, modifier, transaction);
                }
            }
        } else {
            // Updates without a family change are merged by the base class.
            super.addResourceProperties(visitId, propertyUpdate, modifier, transaction);
        }
        
        // update children's state when the parent's state or cancellation changes
        if(ServiceVisitFamilyUtil.isParent(v) && updateState != null &&
                (updateState != VisitLifeCycleState.getState(v) || propertyUpdate.containsKey("cancellationId"))) {
            
            updateChildrenState(v, updateState, propertyUpdate.get("cancellationId"), modifier, transaction);
        }
        
    }

    /**
     * Gives each child that shares the parent's old state and is not suspended the new state and
     * cancellation id. It does this through addResourceProperties with a modifier derived for that
     * child, so the completed-visit checks run again for each child.
     */
    private void updateChildrenState(ServiceVisit v, VisitLifeCycleState updateState, String cancellationId, 
            VersionModifier modifier, ResourceTransaction<ServiceVisit> transaction) {
        
        List<ServiceVisit> children = familyUtil.getChildren(v, transaction);
        children.stream()
            .filter(child -> updateChildState(child, v))
            .forEach(child -> {
                Map<String, String> prop = new TreeMap<>();
                setChildStateUpdate(updateState, cancellationId, prop);
                addResourceProperties(child.getId(), prop, getVersionModifierFactory().getVersionModifier(child, modifier), transaction);
            });
    }

    /**
     * Children whose state already differs from the parent's, or that are suspended, keep their
     * own state. For example, with a parent moving from Accepted to Completed, an Accepted child
     * follows but a Cancelled child does not.
     */
    private static boolean updateChildState(ServiceVisit child, ServiceVisit parent) {
        return VisitLifeCycleState.getState(child) == VisitLifeCycleState.getState(parent) && !VisitCancelledState.isSuspended(child);
    }

    private static void setChildStateUpdate(VisitLifeCycleState updateState, String cancellationId, Map<String, String> prop) {
        VisitLifeCycleState.setState(prop, updateState);
        CancellationUtil.setCancellationId(prop, cancellationId);
    }

    /**
     * Moves the visit onto its new parent's route, date and start, keeping its own duration, and
     * aligns its state and visit mode with the parent. An unknown parent id throws.
     */
    private void joinFamily(ServiceVisit v, Map<String, String> propertyUpdate, VersionModifier modifier, ResourceTransaction<ServiceVisit> transaction) {
        ServiceVisit p = getParent(propertyUpdate, transaction);
        if(p != null) {
            // For example, a child on route A joining a parent on route B queues a Deleted entry
            // on A before the new version is written on B.
            if(!p.getRouteId().equals(v.getRouteId()) || !p.getDate().equals(v.getDate())) {
                // parent is on a different route or date - remove from current route and set WhenDate in updated (below)
                ServiceVisit r = getResourceUpdateInstance(v, Version.State.Deleted, modifier);
                transaction.add(r, v, modifier, Version.State.Deleted);
            }
            WhenDate when = new WhenDate(p.when().getLocalDate(), p.when().getFrom(), v.when().getDuration());
    
            Map<String, String> prop = ResourceUtil.mergeProperties(v.getProperties(), propertyUpdate);
            
            // The joining description is written only for a visit that was an orphan, not for one
            // moving between parents.
            if(ServiceVisitFamilyUtil.isOrphan(v)) {
                prop.put("adhocDesc", adHocDescUtil.getAdHocDescriptionChildJoiningFamily(p, v));
            }
            
            // provide update state if parent is in an updated state unless child is cancelled
            if(VisitLifeCycleState.getState(v) != VisitLifeCycleState.Cancelled) {
                VisitLifeCycleState updateState = VisitLifeCycleState.getState(p.getProperties());
                // when updated state is set update child state
                if(updateState != null) {
                    setChildStateUpdate(updateState, CancellationUtil.getCancellationId(p), prop);
                } else {
                    // if updated state is unset reset child update state
                    VisitLifeCycleState.resetState(prop);
                    CancellationUtil.setCancellationId(prop, null);
                }
            } 
            
            // record update parent properties
            Map<String, String> parentPropertyUpdate = new HashMap<>();
            // May change the child's properties and fills the parent-side update, which is passed
            // on to updateParents below.
            ResourceFamilyUtil.checkAndSetVisitModeWhenJoiningFamily(v, p, prop, parentPropertyUpdate);
            
            ServiceVisit updated = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, v, p.getRouteId(), when, prop);
            setResource(updated, v, modifier, transaction);

            // update the parents with the joined child
            familyUtil.updateParents(v, updated, parentPropertyUpdate, modifier, transaction, this);
        } else {
            throw new InvalidUpdateException("Joining family with unknown parent. child="+ v.getId() + ", parent="+ RotaVisitFamilyUtil.getParentId(propertyUpdate));
        }
    }
    
    /**
     * Takes the visit out of the parent named in its own properties and places it at the end of
     * the parent's slot on the parent's route and date, with the parent's visit mode.
     */
    private void leaveFamily(ServiceVisit v, Map<String, String> propertyUpdate, VersionModifier modifier, ResourceTransaction<ServiceVisit> transaction) {
        ServiceVisit p = getParent(v.getProperties(), transaction);
        if(p != null) {
            // A count of one means this visit is the last child, which changes the description it
            // gets.
            boolean isLastChild = familyUtil.getChildCount(p, transaction) == 1;
            
            String newChildAdHocDescription = adHocDescUtil.getAdHocDescriptionChildLeavingFamily(p, v, isLastChild);

            Map<String, String> prop = ResourceUtil.mergeProperties(v.getProperties(), propertyUpdate);
            ServiceVisitFamilyUtil.resetType(prop);
            // For example, a parent from 480 to 600 and a child of duration 30 give the child a
            // start of 570.
            WhenDate when = new WhenDate(p.getDate(), p.when().getTo() - v.when().getDuration(), v.when().getDuration());
            prop.put("adhocDesc", newChildAdHocDescription);
            prop.put("visitMode", p.getProperty("visitMode"));
            
            // Keeps the visit's current owner instead of forcing calendar ownership.
            ServiceVisit updated = ServiceVisitFactory.createServiceVisit(v.getCurrentOwner(), v, p.getRouteId(), when, prop);
            setResource(updated, v, modifier, transaction);
            
            familyUtil.updateParent(p, v, Version.State.Deleted, modifier, transaction, this);
        } else {
            // even if no parent was found, update visit - to remove family status
            Map<String, String> prop = ResourceUtil.mergeProperties(v.getProperties(), propertyUpdate);
            ServiceVisitFamilyUtil.resetType(prop);
            ServiceVisit updated = ServiceVisitFactory.createServiceVisit(v.getCurrentOwner(), v, v.getRouteId(), v.when(), prop);
            setResource(updated, v, modifier, transaction);
            log.log(Level.WARNING, "No family to leave from, id=" + v.getId());
        }
    }

    /**
     * Records only the first route. An existing "originRoute" is kept through later moves.
     */
    private void setOriginRoute(ServiceVisit child, Map<String, String> prop) {
        if(child.getProperty("originRoute") == null) {
            prop.put("originRoute", child.getRouteId());
        }
    }

    /**
     * Returns null when the map carries no parent id.
     */
    private ServiceVisit getParent(Map<String, String> propertyUpdate, ResourceTransaction<ServiceVisit> transaction) {
        String parentId = ServiceVisitFamilyUtil.getParentId(propertyUpdate);
        return parentId != null ? getResource(parentId, transaction) : null;
    }

    /**
     * Moves every child to the parent's new route, date and start, keeping each child's own
     * duration. Returns the children's references only when ownership passes from Rota to
     * Calendar, and null otherwise.
     */
    private List<ResourceReference> moveFamily(ServiceVisit prev, ServiceVisit parent, VersionModifier vm, ResourceTransaction<ServiceVisit> transaction) {
        List<ServiceVisit> children = familyUtil.getChildren(prev, transaction);
        for (ServiceVisit child : children) {
            TreeMap<String, String> childPropertyUpdate = new TreeMap<>();
            setOriginRoute(child, childPropertyUpdate);
            
            VisitLifeCycleState updateState = VisitLifeCycleState.getState(parent.getProperties());
            // The parent's new state is passed on only when it differs from the previous one and
            // the child matched the previous state and is not suspended.
            if(updateState != null && VisitLifeCycleState.getState(prev) != updateState && updateChildState(child, prev)) {
                setChildStateUpdate(updateState, CancellationUtil.getCancellationId(parent), childPropertyUpdate);
            }
            
            WhenDate when = new WhenDate(parent.when().getLocalDate(), parent.when().getFrom(), child.when().getDuration());
            
            // Each child is moved with a modifier derived from the parent's modifier for that
            // child.
            moveVisit(child, parent.getRouteId(), when, childPropertyUpdate, getVersionModifierFactory().getVersionModifier(child, vm), transaction);
        }
        
        // return list of children ids added
        if(prev.getCurrentOwner() == ServiceVisit.Origin.Rota && parent.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
            return children.stream().map(AbstractResource::getId).map(ResourceReference::new).collect(Collectors.toList());
        }
        
        return null;
    }

    /**
     * Pulls each child with its own derived modifier. Children are looked up without the
     * transaction.
     */
    private void pullFamily(ServiceVisit parent, VersionModifier vm, ResourceTransaction<ServiceVisit> transaction) {
        for (ServiceVisit child : familyUtil.getChildren(parent)) {
            pullResource(child, getVersionModifierFactory().getVersionModifier(child, vm), transaction);
        }
    }
    
    /**
     * Lays the children out back to back from the parent's start on its route and date, and makes
     * each one an orphan. For example, parent start 480 with durations 30 and 45 gives starts 480
     * and 510. Master or slave parents throw.
     */
    private void resolveFamily(ServiceVisit parent, VersionModifier vm, ResourceTransaction<ServiceVisit> transaction) {
        if(SlaveVisitRule.isMasterOrSlaveVisit(parent)) {
            throwInvalidUpdateException(parent, "Master or slave visit can not change family member type.");
        }
        
        int from = parent.when().getFrom();
        String route = parent.getRouteId();
        
        List<ServiceVisit> children = familyUtil.getChildren(parent);
        
        int indexOfChildThatShouldInheritParent = adHocDescUtil.getIndexOfChildThatShouldInheritParent(parent, children);
        
        for(int i = 0; i < children.size(); i++) {
            ServiceVisit sv = children.get(i);
            
            Map<String, String> prop = new TreeMap<>();
            
            // Exactly one index, chosen by the description utility, gets the inheriting
            // description.
            boolean shouldChildInheritParent = i == indexOfChildThatShouldInheritParent;
            prop.put("adhocDesc", adHocDescUtil.getAdHocDescriptionChildLeavingFamily(parent, sv, shouldChildInheritParent));
            prop.put("visitMode", parent.getProperty("visitMode"));
            ServiceVisitFamilyUtil.resetType(prop);
            
            WhenDate when = new WhenDate(parent.when().getLocalDate(), from, sv.when().getDuration());
            
            moveVisit(sv, route, when, prop, getVersionModifierFactory().getVersionModifier(sv, vm), transaction);
            from += sv.when().getDuration();
        }
    }

    /**
     * Writes a new calendar-owned visit with a Created version. With no previous visit,
     * setResource records it as Created.
     */
    protected String createVisit(String visitId, Customer customer, ServiceAgreement sa, String route, 
            WhenDate when, Map<String, String> properties, VersionModifier modifier, ResourceTransaction<ServiceVisit> transaction) {
        Version version = getVersion(modifier, Version.State.Created);
        ServiceVisit v = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, visitId, customer, sa, route, when, properties, version);
        setResource(v, null, modifier, transaction);        
        return visitId;
    }

    /**
     * A write counts as Modified only over a calendar-owned previous visit, so the first calendar
     * write over a visit with another owner is recorded as Created.
     */
    protected void setResource(ServiceVisit v, ServiceVisit prev, VersionModifier modifier, ResourceTransaction<ServiceVisit> transaction) {
        if(prev != null && prev.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
            transaction.add(v, prev, modifier, Version.State.Modified);
        } else {
            transaction.add(v, prev, modifier, Version.State.Created);
        }
    }
    
    /**
     * Creates a new version for the editor and tentative state of the modifier.
     * @param modifier
     * @param state
     * @return 
     */
    protected Version getVersion(VersionModifier modifier, Version.State state) {
        // The version number is 0 and the timestamp is the current time.
        return new Version(0L, new Date(), modifier.getNewEditor(), state, modifier.isTentative());
    }
    
    /**
     * Builds a calendar-owned copy with the model's id, customer, agreement, route and time; only
     * the properties and the version come from the arguments.
     */
    @Override
    public ServiceVisit getResourceUpdateInstance(ServiceVisit model, Map<String, String> properties, Version v) {
        return new DefaultServiceVisit(ServiceVisit.Origin.Calendar, model.getId(), model.getCustomer(), model.getServiceAgreement(), model.getRouteId(), model.when(), properties, v);
    }

    /**
     * Replaces a branch visit with its last committed form, moved to the branch visit's place.
     * Trunk is refused, and only a visit stored on exactly this branch qualifies.
     */
    @Override
    public void pullResource(String visitId, VersionModifier modifier) {  
        if(modifier.getBranch().isTrunk()) {
            throw new InvalidUpdateException("Illegal pull from trunk");
        }
        ServiceVisit v = getResourceInStorage(visitId, modifier.getBranch(), false);
        if(v == null) {
            throw new InvalidUpdateException("Resource not found.");
        }        
        
        ResourceTransaction<ServiceVisit> transaction = new ResourceTransaction<>();
        
        pullResource(v, modifier, transaction);
        
        try {
            // A StorageException is logged here and does not reach the caller.
            doTranaction(transaction);
        } catch (StorageException e) {
            log.log(Level.SEVERE, "Could not complete transaction", e);
        }        
    }
    
    /**
     * Queues children pulls first, then a Deleted version of the branch visit, and then moves the
     * last committed version to the branch visit's route, time and properties.
     */
    private void pullResource(ServiceVisit v, VersionModifier modifier, ResourceTransaction<ServiceVisit> transaction) {

        if(RotaVisitFamilyUtil.isParent(v)) {
            pullFamily(v, modifier, transaction);
        }
        
        ServiceVisit r = getResourceUpdateInstance(v, Version.State.Deleted, modifier);
        transaction.add(r, v, modifier, Version.State.Deleted);

        ServiceVisit lastCommitted;
        // The committed form is looked for on trunk first, then as the newest non-tentative entry
        // in history, and finally the tentative visit itself is used.
        lastCommitted = getResourceInStorage(v.getId(), ResourceBranchFilter.trunk, true);
            
        if(lastCommitted == null)  {
            lastCommitted = getResourceHistory(v.getId()).stream()
                    .filter(visit -> !visit.isTentative()).max(Version::compare).orElse(null);            
        }
        
        if(lastCommitted == null) {
            log.log(Level.SEVERE, "Could not locate non-tentative visit. Using tentative");
            lastCommitted = v;
        }

        if(lastCommitted != null) {
            // The modifier is derived from the committed visit with an extra false flag.
            moveVisit(lastCommitted, v.getRouteId(), v.when(), v.getProperties(), 
                    getVersionModifierFactory().getVersionModifier(lastCommitted, modifier, false), transaction);
        }
        
    }
    
    /**
     * Matches source classes exactly with equals, so any class not listed gives an empty list.
     */
    @Override
    public List<ServiceVisit> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate from, LocalDate to, ResourceBranchFilter branch) {
        List<ServiceVisit> visits;

        if (sourceType.equals(ServiceAgreement.class)) {
            visits = getVisitsByServiceAgreements(sourceId, from, to, branch);
        } else if (sourceType.equals(Customer.class)) {
            visits = getVisitsByCustomer(sourceId, from, to, branch);
        } else if (sourceType.equals(Employee.class)) {
            visits = getVisitsByEmployee(sourceId, from, to, branch);
        } else if (sourceType.equals(Route.class)) {
            visits = getVisitsByRoute(sourceId, from, to, branch);
        } else {
            visits = new LinkedList<>();
        }
        return visits;
    }
    
    /**
     * With deleted entries included, they are swapped for the current version and filtered by
     * date; otherwise they are pruned.
     */
    protected List<ServiceVisit> getVisitsByServiceAgreements(String serviceAgreementId, LocalDate from, LocalDate to, ResourceBranchFilter branch) {
        List<ServiceVisit> l = storage.getResourcesBySource(ServiceAgreement.class, serviceAgreementId, from, to, branch);
        return branch.getIncludeDeleted() ? filterDeleted(l, from, to) : ResourceUtil.pruneDeleted(l);
    }

    protected List<ServiceVisit> getVisitsByCustomer(String customerId, LocalDate from, LocalDate to, ResourceBranchFilter branch) {
        // Unlike the other lookups, this one queries the storage's history by source.
        List<ServiceVisit> l = storage.getResourceHistoryBySource(Customer.class, customerId, from, to, branch);
        return branch.getIncludeDeleted() ? filterDeleted(l, from, to) : ResourceUtil.pruneDeleted(l);
    }

    /**
     * With an end date, the employee's day routes in range give route ids per date. Without one,
     * the days are built from the employee's routes, or from today when the employee has no
     * routes.
     */
    protected List<ServiceVisit> getVisitsByEmployee(String employeeId, LocalDate from, LocalDate to, ResourceBranchFilter includeTentative) {
        List<ServiceVisit> result = new LinkedList<>();

        Map<LocalDate, List<String>> assignments;
        if (to != null) {
            assignments = dayRouteService.getResourcesBySource(Employee.class, employeeId, from, to).stream()
                    .collect(Collectors.groupingBy(ResourceByDate::getDate, Collectors.mapping(DayRouteHeader::getRouteId, Collectors.toList())));
        } else {
            Set<LocalDate> assignedDays = new HashSet<>();
            List<Route> routes = routeService.getResourcesBySource(Employee.class, employeeId);
            if(routes.isEmpty()) {
                // Without routes, assigned days are looked up with a null route from today's date,
                // not from the requested start date.
                assignedDays.addAll(dayRouteService.getAssignedDaysByEmployee(employeeId, null, LocalDate.now()));
            } else {
                for(Route route : routes) {
                    assignedDays.addAll(dayRouteService.getAssignedDaysByEmployee(employeeId, route.getId(), from));
                    
                    // Visits on these returned days are left out of the route's open-ended visit
                    // list.
                    List<LocalDate> deassignedDays = dayRouteService.getAssignedDaysByRoute(route.getId(), employeeId, from);
                    
                    // These route visits are always read with tentative visits included, whatever
                    // filter the caller passed.
                    result.addAll(
                            getVisitsByRoute(route.getId(), from, null, TentativeFilter.include).stream()
                            .filter(v -> !deassignedDays.contains(v.when().getLocalDate()))
                            .collect(Collectors.toList()));
                }
            }
            // The keys come from a set, so toMap meets no duplicate keys.
            assignments = assignedDays.stream().collect(Collectors.toMap(
                    Function.identity(), d -> dayRouteService.getResourcesBySource(Employee.class, employeeId, d, d).stream()
                            .map(DayRouteHeader::getRouteId).collect(Collectors.toList())));
        }

        // Each date and route pair is queried for that single day with the caller's branch filter,
        // and the results are flattened into one list.
        result.addAll(assignments.entrySet().stream()
                        .map(e -> e.getValue().stream()
                                .map(route -> getVisitsByRoute(route, e.getKey(), e.getKey(), includeTentative))
                                .flatMap(l -> l.stream())
                                .collect(Collectors.toList()))
                        .flatMap(l -> l.stream())
                        .collect(Collectors.toList()));

        return result;
    }    
    
    /**
     * Handles deleted entries in the same way as the service agreement lookup.
     */
    protected List<ServiceVisit> getVisitsByRoute(String routeId, LocalDate from, LocalDate to, ResourceBranchFilter branch) {
        List<ServiceVisit> l = storage.getResourcesBySource(Route.class, routeId, from, to, branch);
        return branch.getIncludeDeleted() ? filterDeleted(l, from, to) : ResourceUtil.pruneDeleted(l);
    }
    
    protected List<ServiceVisit> filterNewestVersion(List<ServiceVisit> visits, LocalDate from, LocalDate to) {
        // Swaps deleted entries for the current resource by id. The date bounds are not applied
        // here.
        return visits.stream().map(v -> v.isDeleted() ? getResource(v.getId()) : v).collect(Collectors.toList());
    }
    
    protected List<ServiceVisit> filterDeleted(List<ServiceVisit> visits, LocalDate from, LocalDate to) {
        // The date test runs on the swapped-in current version, so a visit moved to a date outside
        // the range drops out.
        return visits.stream().map(v -> v.isDeleted() ? getResource(v.getId()) : v).filter(v -> TimeUtility.isDateInInterval(v.getDate(), from, to)).collect(Collectors.toList());
    }    

    @Override
    public List<Class<? extends AbstractResource>> getSourceTypes() {
        // The source classes handled by getResourcesBySource.
        return Arrays.asList(Customer.class, Employee.class, ServiceAgreement.class, Route.class);
    }
}

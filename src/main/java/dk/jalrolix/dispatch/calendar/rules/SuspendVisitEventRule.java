/*
 * Re-evaluates service visits when a customer or a service agreement changes. Deleting an
 * agreement deletes its visits, including tentative ones, which are pulled first. A state change
 * re-evaluates visits from the day after the end date. Changes in inactive periods or start or end
 * dates re-evaluate visits from today, including visits of child agreements. Re-evaluation sets
 * each visit to cancelled-and-suspended or back to accepted. Failures are logged and not rethrown.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.calendar.VisitCancelledState;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens for changes in Customer suspension or cancellation and changes the status of all affected visits
 */
public class SuspendVisitEventRule extends AbstractResourceEventRule {
    private final Logger log = Logger.getLogger(getClass().getName());
    private final ServiceVisitService serviceVisitService;
    private final ServiceAgreementService serviceAgreementService;
    /**
     * Source of visits per service agreement, queried with tentative visits included.
     */
    private final ResourcesStorageInterface<ServiceVisit> storage;

    public SuspendVisitEventRule(ServiceVisitService serviceVisitService, ServiceAgreementService serviceAgreementService, ResourcesStorageInterface<ServiceVisit> storage) {
        this.storage = storage;
        this.serviceVisitService = serviceVisitService;
        this.serviceAgreementService = serviceAgreementService;
    }

    @Override
    public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
        return List.of(new DefaultResourceEventRuleHandler<>(Customer.class, (source, event) -> handleCustomerUpdate(event)),
                new DefaultResourceEventRuleHandler<>(ServiceAgreement.class, (source, event) -> handleServiceAgreementUpdate(event)));
    }

    private void handleCustomerUpdate(VersionUpdateEvent<Customer> e) {
        Customer prev = e.getPreviousVersion();
        Customer c = e.getUpdated();
        // A new customer (no previous version) is ignored; only a change in inactive periods
        // triggers re-evaluation.
        if (prev != null && ActiveResourceUtil.changedInactivePeriods(prev, c)) {
            handleSuspended(c);
        }
    }

    private void handleServiceAgreementUpdate(VersionUpdateEvent<ServiceAgreement> e) {
        ServiceAgreement prev = e.getPreviousVersion();
        ServiceAgreement sa = e.getUpdated();
        // The branches are exclusive and ordered: deletion wins over a state change, which wins
        // over period or date changes, so one event triggers at most one action. The deletion
        // check does not need a previous version.
        if (sa.getVersion().isDeleted()) {
            handleDeleted(sa);
        } else if (prev != null && ActiveResourceUtil.changedState(prev, sa)) {
            handleStateChanged(sa);
        } else if (prev != null && (ActiveResourceUtil.changedInactivePeriods(prev, sa) || activeDatesChanges(prev, sa))) {
            handleSuspended(sa, sa.getVersion());
        }
    }

    private void handleDeleted(ServiceAgreement sa) {
        // Passes no date bounds, so the date range filter places no limit on which visits are
        // selected.
        removeVisitsByServiceAgreement(sa, null, null);
    }

    private void handleStateChanged(ServiceAgreement sa) {
        // An agreement ending on day D is re-evaluated from D+1; without an end date the start is
        // tomorrow.
        LocalDate from = Optional.ofNullable(sa.getEndDate()).orElse(LocalDate.now()).plusDays(1);
        try {
            suspendVisitsByServiceAgreement(sa.getId(), from, null, sa.getVersion());
        } catch (Exception e1) {
            log.log(Level.SEVERE, "Could not remove visits", e1);
        }
    }

    private void handleSuspended(Customer c) {
        // Only agreements that are active and end today or later (or have no end) are
        // re-evaluated, with the customer's version as the triggering version.
        for (ServiceAgreement sa : serviceAgreementService.getResourcesBySource(Customer.class, c.getId())) {
            LocalDate enddate = sa.getEndDate();
            if (sa.isActive() && (enddate == null || !enddate.isBefore(LocalDate.now())))
                handleSuspended(sa, c.getVersion());
        }
    }

    private void handleSuspended(ServiceAgreement sa, Version sideEffectOf) {
        try {
            // Parent and children share one try block, so an exception on the parent's visits also
            // skips every child.
            suspendVisitsByServiceAgreement(sa.getId(), LocalDate.now(), null, sideEffectOf);
            if (ServiceAgreementFamilyUtil.isParent(sa)) {
                ServiceAgreementFamilyUtil saFamilyUtil = new ServiceAgreementFamilyUtil(serviceAgreementService);
                saFamilyUtil.getChildren(sa).forEach(c -> {
                    suspendVisitsByServiceAgreement(c.getId(), LocalDate.now(), null, sideEffectOf);
                });
            }
        } catch (Exception e1) {
            log.log(Level.SEVERE, "Could not handled suspend visits", e1);
        }
    }

    private boolean activeDatesChanges(ServiceAgreement prev, ServiceAgreement sa) {
        // The comparison is null-safe, so going from no end date to an end date counts as a
        // change.
        return !Objects.equals(prev.getStartDate(), sa.getStartDate()) ||
                !Objects.equals(prev.getEndDate(), sa.getEndDate());
    }


    private void removeVisitsByServiceAgreement(ServiceAgreement sa, LocalDate from, LocalDate to) {
        // Visits already deleted are pruned before the loop, so each remaining visit is deleted
        // once.
        List<ServiceVisit> sas = ResourceUtil.pruneDeleted(storage.getResourcesBySource(ServiceAgreement.class, sa.getId(), from, to, TentativeFilter.include));
        for (ServiceVisit sv : sas) {
            VersionModifier vm = serviceVisitService.getVersionModifierFactory().getVersionModifier(sv, sa.getVersion());
            // A tentative visit is pulled first, then reloaded, and a new version modifier is
            // built from the reloaded visit so that the delete uses its state after the pull.
            if (sv.isTentative()) {
                serviceVisitService.pullResource(sv.getId(), vm);
                sv = storage.getResource(sv.getId(), TentativeFilter.include);
                vm = serviceVisitService.getVersionModifierFactory().getVersionModifier(sv, sa.getVersion());
            }
            // Only a VersionException on the delete is caught; it is logged, and the loop moves on
            // to the next visit.
            try {
                serviceVisitService.deleteResource(sv.getId(), vm);
            } catch (VersionException e) {
                log.log(Level.SEVERE, "Could not remove visit by service agreement.", e);
            }
        }
    }

    private void suspendVisitsByServiceAgreement(String serviceAgreementId, LocalDate from, LocalDate to, Version sideEffectOf) {
        ServiceAgreementFamilyUtil saFamilyUtil = new ServiceAgreementFamilyUtil(serviceAgreementService);
        List<ServiceVisit> visits = ResourceUtil.pruneDeleted(storage.getResourcesBySource(ServiceAgreement.class, serviceAgreementId, from, to, TentativeFilter.include));
        // Each visit gets at most one property write, built in prop and sent as one
        // addResourceProperties call.
        for (ServiceVisit sv : visits) {
            Map<String, String> prop = new TreeMap<>();
            // Suspension is checked against the visit's own agreement, date and start time, so a
            // visit listed under a parent can be judged by a child agreement's rules.
            if (saFamilyUtil.isSuspendedOn(sv.getServiceAgreement(), sv.getDate(), sv.when().getFrom())) {
                // Visits already suspended, cancelled or completed are left as they are, so
                // repeated events do not overwrite them.
                if (VisitCancelledState.isSuspended(sv)) continue;
                if (VisitLifeCycleState.isCancelled(sv) || VisitLifeCycleState.isCompleted(sv)) continue;
                VisitLifeCycleState.setState(prop, VisitLifeCycleState.Cancelled);
                prop.put("cancelledState", VisitCancelledState.Suspended.name());
            } else if (VisitCancelledState.isSuspended(sv)) {
                VisitLifeCycleState.setState(prop, VisitLifeCycleState.Accepted);
                prop.put("cancelledState", null);
            } else {
                continue;
            }
            if (!prop.isEmpty()) {
                try {
                    // The modifier links this change to the version of the customer or agreement
                    // that triggered it.
                    VersionModifier vm = serviceVisitService.getVersionModifierFactory().getVersionModifier(sv, sideEffectOf);
                    serviceVisitService.addResourceProperties(sv.getId(), prop, vm);
                } catch (VersionException e) {
                    log.log(Level.SEVERE, "Could not change suspended status for visit by service agreement.", e);
                }
            }
        }
    }


}

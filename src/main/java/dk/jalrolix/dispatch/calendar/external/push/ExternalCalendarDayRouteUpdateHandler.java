/*
 * Pushes a day route's visits to the external calendar when its day-route header changes. A header
 * passes only on a sync date, or on the day before the first one when its route runs past
 * midnight, and only when a sync command was initiated or the assigned employee changed. Its
 * non-tentative visits for that day are mapped from slave to master, filtered by the calendar's
 * acceptance check and updated in parallel, each through the service-visit or rota path by current
 * owner. The handler waits for every task, then returns a done or error marker that handle adds to
 * the event.
 */
package dk.jalrolix.dispatch.calendar.external.push;

import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderCommandUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ExternalSyncCommandUtil;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.util.ConstantWait;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.io.IOException;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ExternalCalendarDayRouteUpdateHandler implements ResourceEventHandler<DayRouteHeader> {

    protected Logger log = Logger.getLogger(getClass().getName());
    /**
     * One fixed tenant pool per handler, sized from properties and shared by every header update
     * it handles.
     */
    private ExecutorService fixedPool;
    private ExternalSyncCommandUtil<ServiceVisit> externalServiceVisitCommandUtil = new ExternalSyncCommandUtil<>();
    private ExternalSyncCommandUtil<RotaVisit> externalRotaVisitCommandUtil = new ExternalSyncCommandUtil<>();
    private ExternalCalendar factory;
    private ServiceVisitService routeCalendar;
    private Rota rota;

    public ExternalCalendarDayRouteUpdateHandler(ExternalCalendar factory, ServiceVisitService routeCalendar, Rota rota,
            PropertyService propertyService) {
        fixedPool = TenantExecutors.newFixedThreadPool(propertyService.getTenantId(),
                ExternalCalendarFactory.getThreadPoolSize(propertyService), "DayRoute update handler");
        this.factory = factory;
        this.routeCalendar = routeCalendar;
        this.rota = rota;
    }

    @Override
    public void handle(Object source, VersionUpdateEvent<DayRouteHeader> e) {
        DayRouteHeader prev = e.getPreviousVersion();
        DayRouteHeader v = e.getValue().getResource();
        Map<String, String> propertyUpdateMap = updateExternalCalender(prev, v);
        e.addPropertyUpdate(propertyUpdateMap);
    }

    protected Map<String, String> updateExternalCalender(DayRouteHeader prev, DayRouteHeader drh) {
        // Stays empty, so the event gets no properties, when the header is not accepted or needs
        // no update.
        Map<String, String> propertyUpdateMap = new TreeMap<>();
        if (accept(drh) && updateNeeded(prev, drh)) {
            log.log(Level.INFO,
                    "Updates external calendar. dayRouteId=" + drh.getId() + ", employeePrev="
                            + (prev != null ? prev.getAssignedEmployeeId() : "null") + ", employeeUpdated="
                            + drh.getAssignedEmployeeId());
            try {
                updateExternalCalender(drh);
                // Reached after every per-visit task has been polled; failures inside tasks are
                // logged there and do not land here.
                DayRouteHeaderCommandUtil.getExternalSyncCommandUtil().setDone(propertyUpdateMap);
            } catch (Exception ex) {
                log.log(Level.SEVERE, "Could not update external calendar. dayRouteId=" + drh.getId(), ex);
                // Any exception escaping the visit update is stored under "curaError" and the
                // header is marked as failed.
                propertyUpdateMap.put("curaError", ExternalResource.getErrorMessage(ex));
                DayRouteHeaderCommandUtil.getExternalSyncCommandUtil().setError(propertyUpdateMap);
            }

        }
        return propertyUpdateMap;
    }

    private List<ServiceVisit> getVisits(DayRouteHeader drh) {
        // From and to are the same date, so only the header's own day is read; tentative visits
        // are left out.
        return routeCalendar.getResourcesBySource(Route.class, drh.getRouteId(), drh.getDate(), drh.getDate(),
                TentativeFilter.exclude);
    }

    protected void updateExternalCalender(DayRouteHeader drh) {
        Queue<Future<?>> tasks = new LinkedList<>();
        List<ServiceVisit> visits = getVisits(drh);
        // A slave whose master cannot be loaded maps to null and is dropped; acceptUpdate gets the
        // same visit as both old and new value.
        List<ServiceVisit> relevantVisits = visits.stream().map(v -> slaveToMaster(v)).filter(Objects::nonNull)
                .filter(v -> factory.acceptUpdate(v, v)).collect(Collectors.toList());
        log.log(Level.INFO, "Updates external calendar. dayRouteId=" + drh.getId() + ", visitCount="
                + relevantVisits.size() + ", orgCount=" + visits.size());
        String idsWithOrigin = relevantVisits.stream().map(v -> v.getId() + ":" + v.getCurrentOwner())
                .collect(Collectors.joining(","));
        log.log(Level.INFO, "Updates external calendar. dayRouteId=" + drh.getId() + ", visits=[" + idsWithOrigin + "]");

        // Visits whose owner is neither Calendar nor Rota are submitted but do nothing.
        relevantVisits.forEach(v -> tasks.add(fixedPool.submit(() -> {
            if (v.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
                updateExternalCalender(v);
            } else if (v.getCurrentOwner() == ServiceVisit.Origin.Rota) {
                updateExternalCalenderRota(v);
            }
        })));
        // Futures are awaited in submission order; a failed or interrupted task is logged and the
        // loop moves on, so the method returns only once every task has been polled.
        while (!tasks.isEmpty()) {
            try {
                tasks.poll().get();
            } catch (InterruptedException | ExecutionException e) {
                log.log(Level.SEVERE, "Error completing update of external calendar dayRouteHeaderId=" + drh.getId(),
                        e);
            }
        }
    }

    private ServiceVisit slaveToMaster(ServiceVisit v) {
        // A slave visit is swapped for its master, loaded by id; other visits pass through.
        return SlaveVisitRule.isSlaveVisit(v) ? routeCalendar.getResource(SlaveVisitRule.getMasterVisit(v)) : v;
    }

    private void updateExternalCalender(ServiceVisit v) {
        if (factory.useLegacySync()) {
            updateExternalCalenderLegacy(v);
        } else {
            // Acceptance is checked again on the worker thread before any command is requested.
            if (factory.acceptUpdate(v, v)) {
                Consumer<ServiceVisit> operation = u -> {
                    VersionModifier vm = routeCalendar.getVersionModifierFactory().getVersionModifier(u,
                            Version.Users.sync);
                    // Propagating exceptions lets a failed command surface to retryCommand.
                    vm.setPropagateException(true);
                    externalServiceVisitCommandUtil.requestCommand(routeCalendar, u.getId(), vm);
                };
                // A retry reloads the visit by id and rechecks acceptance, so it works on the
                // current version rather than the one captured when the task was queued.
                Runnable retry = () -> {
                    ServiceVisit u = routeCalendar.getResource(v.getId());
                    if (factory.acceptUpdate(u, u)) {
                        operation.accept(u);
                    }

                };
                // The first attempt uses the visit in hand; the wait is a constant 0, the count
                // passed is 2, and the direct legacy update is handed in as the final action.
                externalServiceVisitCommandUtil.retryCommand(() -> operation.accept(v), retry, new ConstantWait(0), 2,
                        () -> updateExternalCalenderLegacy(v), v.getId(), log);
            }
        }
    }

    private void updateExternalCalenderLegacy(ServiceVisit v) {
        Map<String, String> propertyUpdateMap = new TreeMap<>();

        try {
            propertyUpdateMap = factory.updateCalendar(v, v);
        } catch (IOException e) {
            log.log(Level.SEVERE, "Could not update external calendar. visitId=" + v.getId(), e);
            // The assignment above never took place, so the map holds only the error message under
            // the calendar's error sub-id.
            propertyUpdateMap.put(factory.getExternalErrorSubId(), e.getMessage());
        }
        // An empty map writes nothing; otherwise the properties are added to the visit as the sync
        // user.
        if (!propertyUpdateMap.isEmpty()) {
            routeCalendar.addResourceProperties(v.getId(), propertyUpdateMap,
                    routeCalendar.getVersionModifierFactory().getVersionModifier(v, Version.Users.sync));
        }
    }

    private void updateExternalCalenderRota(ServiceVisit v) {
        if (factory.useLegacySync()) {
            updateExternalCalenderRotaLegacy(v);
        } else {
            if (factory.acceptUpdate(v, v)) {
                Runnable operation = () -> {
                    // The rota visit is looked up by origin id on every attempt, so each try sees
                    // its latest version; if it is gone, nothing is requested.
                    RotaVisit rv = rota.getResource(v.getOriginId());
                    if (rv != null) {
                        VersionModifier vm = rota.getVersionModifierFactory().getVersionModifier(rv, Version.Users.sync);
                        vm.setPropagateException(true);
                        externalRotaVisitCommandUtil.requestCommand(rota, rv.getId(), vm);
                    }
                };
                // No separate retry action is passed here; operation itself reloads the rota
                // visit.
                externalRotaVisitCommandUtil.retryCommand(operation, new ConstantWait(0), 2,
                        () -> updateExternalCalenderRotaLegacy(v), v.getOriginId(), log);
            }
        }
    }

    private void updateExternalCalenderRotaLegacy(ServiceVisit v) {
        Map<String, String> propertyUpdateMap = new TreeMap<>();
        try {
            Map<String, String> idMap = factory.updateCalendar(v, v);
            if (!idMap.isEmpty()) {
                // The returned ids are encoded into one property whose key is specific to this
                // visit's date, keeping entries for other dates under their own keys.
                propertyUpdateMap.put(RepeatedServiceVisit.getDateSpecificPropertiesId(v.getDate()),
                        ResourceUtil.encodeProperties(idMap));
            }
        } catch (IOException e) {
            log.log(Level.SEVERE, "Could not update external calendar. visitId=" + v.getId(), e);

            // The error entry also carries the visit's current external reference and version, so
            // the date entry still holds them alongside the error.
            Map<String, String> idMap = new TreeMap<>();
            idMap.put("curaId", ExternalResource.getExternalReference(v));
            idMap.put("curaVersion", ExternalResource.getExternalVersion(v));
            idMap.put(factory.getExternalErrorSubId(), e.getMessage());
            propertyUpdateMap.put(RepeatedServiceVisit.getDateSpecificPropertiesId(v.getDate()),
                    ResourceUtil.encodeProperties(idMap));

        }
        if (!propertyUpdateMap.isEmpty()) {
            // Properties go onto the rota visit found by origin id; if it no longer exists,
            // nothing is written.
            RotaVisit rv = rota.getResource(v.getOriginId());
            if (rv != null) {
                rota.addResourceProperties(rv.getId(), propertyUpdateMap,
                        rota.getVersionModifierFactory().getVersionModifier(rv, Version.Users.sync));
            }
        }
    }

    private boolean accept(DayRouteHeader v) {
        // Example: with sync dates D to D+2, a header on D+1 passes at once, one on D-1 passes
        // only if some route interval ends after midnight, and one on D-2 fails.
        Set<LocalDate> syncDates = factory.getRotaSynsDates();
        if (syncDates.contains(v.getDate())) {
            return true;
        }
        // With no sync dates the minimum falls back to today, so only yesterday's header can pass,
        // and only with an after-midnight route.
        LocalDate dayBeforefirstSyncDate = syncDates.stream().min(LocalDate::compareTo).orElse(LocalDate.now())
                .minusDays(1);
        // a route on the day before the first sync date counts if it runs past midnight
        if (dayBeforefirstSyncDate.equals(v.getDate())) {
            boolean routeAfterMidnight = DayRouteUtil.getRouteWhen(v).stream()
                    .anyMatch(w -> When.isAfterMidnight(w.getTo()));
            return routeAfterMidnight;
        }
        return false;
    }

    private boolean updateNeeded(DayRouteHeader prev, DayRouteHeader updated) {
        // Either an initiated sync command on the header or a change of assigned employee triggers
        // the push.
        return DayRouteHeaderCommandUtil.getExternalSyncCommandUtil().isInitiated(updated)
                || DayRouteUtil.changeOfEmployee(prev, updated);
    }
}

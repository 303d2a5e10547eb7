/*
 * Pushes route changes to an external calendar. When a route's employee or day groups change, it
 * finds the day route headers on the rota sync dates that use the default employee. Legacy mode
 * hands each header to the day route handler. Otherwise the visits of those days, plus later
 * visits on default-employee days, are mapped to their masters and filtered by the factory. Each
 * remaining visit gets a sync command on a shared thread pool, and the call waits for all of them
 * before returning.
 */
package dk.jalrolix.dispatch.calendar.external.push;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ExternalSyncCommandUtil;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ExternalCalendarRouteUpdateHandler implements ResourceEventHandler<Route> {
        protected Logger log = Logger.getLogger(getClass().getName());
        private final ExternalCalendar factory;
        private final ExternalSyncCommandUtil<RotaVisit> externalRotaVisitCommandUtil = new ExternalSyncCommandUtil<>();
        private final ExternalSyncCommandUtil<ServiceVisit> externalServiceVisitCommandUtil = new ExternalSyncCommandUtil<>();
        /**
         * One pool per handler, sized from the properties and tagged with the tenant id; every
         * sync command this handler issues outside legacy mode runs on it.
         */
        private final ExecutorService fixedPool;
        private final DayRouteService dayRouteService;
        /**
         * Used only in legacy mode.
         */
        private final ExternalCalendarDayRouteUpdateHandler dayRouteHandler;
        private final Rota rota;
        private final ServiceVisitService routeCalendar;


        public ExternalCalendarRouteUpdateHandler(ExternalCalendar factory, DayRouteService dayRouteService, ServiceVisitService routeCalendar, Rota rota, PropertyService propertyService) {
            this.fixedPool = TenantExecutors.newFixedThreadPool(propertyService.getTenantId(), ExternalCalendarFactory.getThreadPoolSize(propertyService), "Route update handler");
            this.factory = factory;
            this.dayRouteService = dayRouteService;
            this.dayRouteHandler = new ExternalCalendarDayRouteUpdateHandler(factory, routeCalendar, rota, propertyService);
            this.routeCalendar = routeCalendar;
            this.rota = rota;
        }

        @Override
        public void handle(Object source, VersionUpdateEvent<Route> e) {
            Route prev = e.getPreviousVersion();
            Route v = e.getValue().getResource();
            updateExternalCalender(prev, v);
        }

        private void updateExternalCalender(Route prev, Route updated) {
            // accept always returns true, so only updateNeeded decides.
            if (accept(updated) && updateNeeded(prev, updated)){
                // A header is looked up for each configured rota sync date, and days whose header
                // is not assigned to the default employee are left out, so they get no sync.
                List<DayRouteHeader> assignedDefaultEmployeeDayRouteHeaders =
                        factory.getRotaSynsDates().stream()
                                .map(d -> dayRouteService.getDayRouteHeader(updated.getId(), d))
                                .filter(DayRouteHeader::isAssignedEmployeeDefault)
                                .toList();
                if (factory.useLegacySync()) {
                    assignedDefaultEmployeeDayRouteHeaders
                            .forEach(dayRouteHandler::updateExternalCalender);
                }
                else {
                    updateExternalCalender(updated, assignedDefaultEmployeeDayRouteHeaders);
                }

            }

        }

        private List<ServiceVisit> getVisits(DayRouteHeader drh){
            // Tentative visits are excluded, and the range covers only the header's own date.
            return routeCalendar.getResourcesBySource(Route.class, drh.getRouteId(), drh.getDate(), drh.getDate(), TentativeFilter.exclude);
        }

        protected void updateExternalCalender(Route route, List<DayRouteHeader> dayRouteHeaders) {
            Queue<Future<?>> tasks = new LinkedList<>();

                List<ServiceVisit> allVisits = dayRouteHeaders.stream()
                        .map(this::getVisits)
                        .flatMap(Collection::stream)
                        .toList();

            // Rota-owned visits are deduplicated by origin id, keeping the first, so a rota visit
            // that appears on several days gets one command.
            Collection<ServiceVisit> rotaVisits = allVisits.stream()
                        .filter(v -> v.getCurrentOwner() == ServiceVisit.Origin.Rota)
                        .collect(Collectors.toMap(ServiceVisit::getOriginId, Function.identity(), (a, b) -> a)).values();

            // Calendar-owned visits are kept one per service visit; visits with any other owner
            // are not taken from the sync-date days.
            List<ServiceVisit> calendarVisits =
                        new LinkedList<>(allVisits.stream()
                        .filter(v -> v.getCurrentOwner() == ServiceVisit.Origin.Calendar).toList());


                // Starts the day after the latest sync date: with sync dates on days 3, 4 and 5
                // this gives day 6. With no sync dates it falls back to today.
                LocalDate afterRotaSyncDates = factory.getRotaSynsDates().stream()
                        .reduce((a, b) -> a.isAfter(b) ? a : b)
                        .map(d -> d.plusDays(1))
                        .orElse(LocalDate.now());

                // Caches one header lookup per date, since many visits share a date.
                Map<LocalDate, DayRouteHeader> dayRouteHeaderMap = new HashMap<>();
                // Takes visits from afterRotaSyncDates with a null end date, keeps those on days
                // where the route uses the default employee and drops deleted ones; unlike the
                // sync-date visits, these are neither split by owner nor deduplicated.
                Collection<ServiceVisit> visitsAfterRotaSyncDates = routeCalendar.getResourcesBySource(Route.class, route.getId(), afterRotaSyncDates, null)
                        .stream()
                        .filter(v -> dayRouteHeaderMap.computeIfAbsent(v.getDate(), x -> dayRouteService.getDayRouteHeader(route.getId(), v.getDate())).isAssignedEmployeeDefault())
                        .filter(v -> !v.isDeleted())
                        .toList();

                // Collect visits to update.

                List<ServiceVisit> visits = new LinkedList<>();

                visits.addAll(calendarVisits);
                visits.addAll(rotaVisits);
                visits.addAll(visitsAfterRotaSyncDates);

                // Slaves are replaced by their master, and a null master is dropped. The list is
                // not deduplicated afterwards, so a master reached twice gets two tasks.
                // acceptUpdate receives the visit as both versions.
                List<ServiceVisit> relevantVisits = visits.stream()
                        .map(this::slaveToMaster)
                        .filter(Objects::nonNull)
                        .filter(v -> factory.acceptUpdate(v, v))
                        .collect(Collectors.toList());


                // orgCount is the count before mapping and filtering.
                log.log(Level.INFO, "Updates external calendar. route=" + route.getId() + ", visitCount=" + relevantVisits.size() + ", orgCount=" + visits.size());
                String idsWithOrigin = relevantVisits.stream().map(v -> v.getId() + ":" + v.getCurrentOwner()).collect(Collectors.joining(","));
                log.log(Level.INFO, "Updates external calendar. route=" + route.getId() + ", visits=[" + idsWithOrigin + "]");

                // Do actual update
                for (ServiceVisit v : relevantVisits) {
                    // Each visit gets a sync-user version modifier on its own store:
                    // calendar-owned visits on the route calendar, rota-owned ones on the rota
                    // visit found by origin id. Other owners, and rota visits the rota does not
                    // return, lead to no command.
                    tasks.add(fixedPool.submit(() -> {
                        if (v.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
                            externalServiceVisitCommandUtil.requestCommand(routeCalendar, v.getId(), routeCalendar.getVersionModifierFactory().getVersionModifier(v, Version.Users.sync));
                        }
                        else if (v.getCurrentOwner() == ServiceVisit.Origin.Rota) {
                            RotaVisit rv = rota.getResource(v.getOriginId());
                            if (rv != null) {
                                externalRotaVisitCommandUtil.requestCommand(rota, rv.getId(), rota.getVersionModifierFactory().getVersionModifier(rv, Version.Users.sync));
                            }
                        }

                    }));

                }

            // Tasks are awaited in submission order. A failed or interrupted task is logged and
            // the loop goes on, so the method returns only after every task has been polled.
            while (!tasks.isEmpty()) {
                try {
                    tasks.poll().get();
                } catch (InterruptedException | ExecutionException e) {
                    log.log(Level.SEVERE, "Error completing update of external calendar route=" + route.getId(), e);
                }
            }
        }

        private ServiceVisit slaveToMaster(ServiceVisit v) {
            // Visits that are not slaves pass through unchanged.
            return SlaveVisitRule.isSlaveVisit(v)? routeCalendar.getResource(SlaveVisitRule.getMasterVisit(v)) : v;
        }

        private boolean accept(Route v) {
            return true;
        }


        private boolean updateNeeded(Route prev, Route updated) {
            // A change of employee or of day groups triggers the sync; other route edits do not.
            return DayRouteUtil.changeOfEmployee(prev, updated) ||
                    RouteUtil.changeOfDayGroups(prev, updated);

        }


    }

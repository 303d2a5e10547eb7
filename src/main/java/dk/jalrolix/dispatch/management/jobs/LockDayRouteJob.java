/*
 * Locks today's day routes to the calendar once their lock time has been reached. lockDayRoutes
 * fetches today's day route header for every route id. It keeps those that LockedRouteUtil reports
 * as past their lock time and that are not yet locked. It then starts the lock-to-calendar command
 * on each as the manager user. The LockedRouteUtil is built from the property service in execute.
 */
package dk.jalrolix.dispatch.management.jobs;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderCommandUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.LockedRouteUtil;
import dk.jalrolix.dispatch.management.JobResourceServiceManager;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LockDayRouteJob extends TenantJob {

    private static final Logger log = Logger.getLogger(LockDayRouteJob.class.getName());

    @Override
    public void execute(JobResourceServiceManager serviceProvider) {
        log.info("Executing scheduled job start: " + this.getClass().getSimpleName());
        DayRouteService dayRouteService = serviceProvider.getService(DayRouteService.class);
        RouteService routeService = serviceProvider.getService(RouteService.class);
        PropertyService propertyService = serviceProvider.getService(PropertyService.class);
        LockedRouteUtil routeUtil = new LockedRouteUtil(propertyService);
        lockDayRoutes(dayRouteService, routeService, routeUtil);
        log.info("Executing scheduled job end: " + this.getClass().getSimpleName());
    }

    public static void lockDayRoutes(DayRouteService dayRouteService, RouteService routeService, LockedRouteUtil routeUtil) {
        LocalDate today = LocalDate.now();
        // A header already locked to the calendar is skipped, so repeated runs during the day do
        // not start the command again for it.
        routeService.getResourceIds().stream()
                .map((routeId) -> dayRouteService.getDayRouteHeader(routeId, today))
                .filter((dr) -> routeUtil.lockTimeReached(dr))
                .filter((dr) -> !dr.isLockToCalendar())
                .forEach((dr) -> lockDayRoute(dayRouteService, dr));
    }

    /**
     * Errors from one header are logged and swallowed, so the remaining routes in the stream are
     * still processed.
     */
    public static void lockDayRoute(DayRouteService dayRouteService, DayRouteHeader dr) {
        try {
            VersionModifier vm = dayRouteService.getVersionModifierFactory().getVersionModifier(dr, Version.Users.manager);
            DayRouteHeaderCommandUtil.getLockToCalendarCommandUtil().initiateCommand(dayRouteService, dr.getId(), vm);
            log.info("Locked DayRoute, dayroute=" + dr.getId());
        } catch (Exception ex) {
            log.log(Level.SEVERE, "could not lock dayroute, dayroute=" + dr.getId(), ex);
        }
    }
}

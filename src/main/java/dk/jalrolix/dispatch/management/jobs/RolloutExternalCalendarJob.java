/*
 * Pushes day routes to the external calendar for each date the sync monitor reports. The three
 * rolloutExternalCalendar overloads nest. The property-service version gets the dates from
 * RotaInformSyncDateMonitor. The date version fetches every route's day route header for that
 * date. The header version starts the external sync command as the manager user. Headers whose
 * external sync command is already done are skipped, so a date listed again only reaches routes
 * still pending.
 */
package dk.jalrolix.dispatch.management.jobs;

import dk.jalrolix.dispatch.calendar.external.push.RotaInformSyncDateMonitor;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderCommandUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.management.JobResourceServiceManager;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RolloutExternalCalendarJob extends TenantJob {

    private static final Logger log = Logger.getLogger(RolloutExternalCalendarJob.class.getName());

    @Override
    public void execute(JobResourceServiceManager serviceProvider) {
        log.info("Executing scheduled job start: " + this.getClass().getSimpleName());
        DayRouteService dayRouteService = serviceProvider.getService(DayRouteService.class);
        RouteService routeService = serviceProvider.getService(RouteService.class);
        PropertyService propertyService = serviceProvider.getService(PropertyService.class);
        rolloutExternalCalendar(dayRouteService, routeService, propertyService);
        log.info("Executing scheduled job end: " + this.getClass().getSimpleName());
    }

    public static void rolloutExternalCalendar(DayRouteService dayRouteService, RouteService routeService, PropertyService propertyService) {
        // Each date is handled across all routes before the next date starts.
        RotaInformSyncDateMonitor.getExternalSynsDates(propertyService).stream()
                .forEach((d) -> rolloutExternalCalendar(dayRouteService, routeService, d));
    }

    public static void rolloutExternalCalendar(DayRouteService dayRouteService, RouteService routeService, LocalDate d) {
        routeService.getResourceIds().stream()
                .map((routeId) -> dayRouteService.getDayRouteHeader(routeId, d))
                .filter((h) -> !DayRouteHeaderCommandUtil.getExternalSyncCommandUtil().isDone(h))
                .forEach((h) -> rolloutExternalCalendar(dayRouteService, h));
    }

    /**
     * Any exception from one header is logged and swallowed, so one failing route does not stop
     * the others or later dates.
     */
    public static void rolloutExternalCalendar(DayRouteService dayRouteService, DayRouteHeader h) {
        try {
            VersionModifier vm = dayRouteService.getVersionModifierFactory().getVersionModifier(h, Version.Users.manager);
            DayRouteHeaderCommandUtil.getExternalSyncCommandUtil().initiateCommand(dayRouteService, h.getId(), vm);
            log.info("Rolled out DayRoute to external calendar, dayroute=" + h.getId());
        } catch (Exception ex) {
            log.log(Level.SEVERE, "could not roll out to external calendar, dayroute=" + h.getId(), ex);
        }
    }

}

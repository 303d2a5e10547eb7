/*
 * Estimates a licence count for a day route's date from activity time on active routes over the
 * thirty days before it. The first request for a date caches a placeholder and starts a
 * tenant-bound background thread. That thread sums minutes for four activity types across each
 * active route's logs, overwrites the placeholder with a summary and signals a refresh of the
 * header. Results are kept per date in a concurrent map and are not recomputed once stored.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.activity.ActivityProfileDayRouteUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.util.TenantExecutors;

import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LicenseCalculation extends AbstractResourceAttribute<DayRouteHeader> {
    static final int DAYS_IN_PERIOD = 30;
    /**
     * In getLicenseCount, 37 hours a week is spread over 7 days, giving about 317.14 minutes a
     * day.
     */
    static final double EMP_HOURS_PER_WEEK = 37;

    private ActivityLogService activityLogService;
    private RouteService routeService;
    /**
     * Keyed by date only, so all headers that share a date share one result.
     */
    private Map<LocalDate, String> licenses = new ConcurrentHashMap<>();

    public LicenseCalculation(ActivityLogService activityLogService, RouteService routeService) {
        super("licber");
        this.activityLogService = activityLogService;
        this.routeService = routeService;
    }

    @Override
    public boolean isCached() {
        return true;
    }

    @Override
    public String getAttribute(DayRouteHeader dr) {
        return licenses.computeIfAbsent(dr.getDate(), d -> {
            TenantExecutors.createThreadWithCurrentTenant("licenseCalculation", () -> {
                // For a header dated D, the window runs from D minus 30 days to D minus 1, so D
                // itself is excluded.
                LocalDate startdate = dr.getDate().minusDays(DAYS_IN_PERIOD);
                LocalDate enddate = dr.getDate().minusDays(1);
                int totalMinutes = 0;
                int routecount = 0;
                for (Route route : routeService.getResources()) {
                    if (route.isActive()) {
                        routecount++;
                        for (ActivityLog al : activityLogService.getResourcesBySource(Route.class, route.getId(), startdate, enddate)) {
                            // The compound assignment narrows each int-plus-double sum back to
                            // int, which drops fractions at every step.
                            totalMinutes += minuteSum(al);
                        }
                    }
                }
                String message = String.format("Antal ruter=%d, fra=%tF, til=%tF, aktive minutter=%d, licenser=%d",
                        routecount, startdate, enddate, totalMinutes, getLicenseCount(totalMinutes));
                licenses.put(d, message);
                resourceRefreshed(dr.getId());
            }).start();

            // Returned at once and cached as the value until the thread replaces it.
            return "henter";
        });
    }

    private int getLicenseCount(double totalMinutes) {
        double empMinutesPerDay = EMP_HOURS_PER_WEEK * 60.0 / 7;
        // For example, 317.14 × 30 ≈ 9514.29 minutes, so 20000 total minutes gives 2.10, which
        // rounds up to 3 licences; 0 minutes gives 0.
        double minutesForOneEmpOverChosenPeriod = empMinutesPerDay * (double) DAYS_IN_PERIOD;
        return (int) Math.ceil(totalMinutes / minutesForOneEmpOverChosenPeriod);
    }

    private double minuteSum(ActivityLog al) {
        ActivityProfile ap = al != null
                ? ActivityProfileDayRouteUtil.getCalculatedActivityProfileFromActivityLog(al)
                : null;
        if (ap == null) {
            return 0;
        }
        double minutes = 0;
        minutes += ap.getTime("3") != null ? ap.getTime("3").doubleValue() : 0;
        minutes += ap.getTime("2") != null ? ap.getTime("2").doubleValue() : 0;
        minutes += ap.getTime("6") != null ? ap.getTime("6").doubleValue() : 0;
        minutes += ap.getTime("1") != null ? ap.getTime("1").doubleValue() : 0;

        return minutes;
    }
}

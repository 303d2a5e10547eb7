/*
 * Produces a comma-separated list of route names for the employee and date of a DutyDay, exposed
 * as the "route" attribute. getAttribute looks up that employee's activity log for the day through
 * ActivityLogService, takes the route references stored on the log and resolves each one through
 * the route provider. getAttributeRaw returns the employee source id instead.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;

import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Names of the routes assigned to the employee on the specified day.
 *
 */
public class ActivityLogAssignedRoute extends AbstractResourceAttribute<DutyDay> {

    /**
     * Resolves reference ids to Route objects; ids it returns null for are dropped from the
     * result.
     */
    private ResourceProvider<Route> routeService;
    private ActivityLogService activityLogService;
    public static final String DEFAULT_ID = "route";

    public ActivityLogAssignedRoute(ResourceProvider<Route> routeService, ActivityLogService activityLogService) {
        super(DEFAULT_ID);
        this.routeService = routeService;
        this.activityLogService = activityLogService;
    }

    @Override
    public Object getAttribute(DutyDay dd) {
        // The log is keyed by the employee's source id and the duty day's date, so two duty days
        // for the same employee and date show the same routes.
        ActivityLog al = activityLogService.getActivityLogBySourceId(Employee.class,
                dd.getSourceId(Employee.class),
                dd.getDate());
        // No log gives an empty string, the same value a log with no resolvable routes produces.
        if (al == null) {
            return "";
        }
        // Example: references to r1 and r2 where only r1 resolves, to a route named North, give
        // "North"; if both resolve, to North and South, the result is "North, South" in stream
        // order.
        return new ResourceReferenceUtil("route").getResourceReferences(al).stream()
                .map(ResourceReference::getReferenceId)
                .map(routeService::getResource)
                .filter(Objects::nonNull)
                .map(Route::getName)
                .collect(Collectors.joining(", "));
    }

    @Override
    public Object getAttributeRaw(DutyDay dutyDay) {
        // The raw value is the employee identifier, not the route names that getAttribute shows.
        return dutyDay.getSourceId(Employee.class);
    }
}

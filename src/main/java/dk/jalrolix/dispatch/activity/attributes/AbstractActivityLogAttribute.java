/*
 * Base class for attributes that read data from the activity log belonging to a resource. It maps
 * the resource's concrete type to the source class under which logs are stored, then fetches the
 * log for a date.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ActivityLogAttribute;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;

public abstract class AbstractActivityLogAttribute<R extends AbstractResource> extends AbstractResourceAttribute<R> implements
        ActivityLogAttribute<R> {

    protected ActivityLogService activityLogService;

    public AbstractActivityLogAttribute(String id, ActivityLogService activityLogService) {
        super(id);
        this.activityLogService = activityLogService;
    }

    @Override
    public ActivityLog getActivityLog(R r) {
        if (r instanceof ServiceAgreement) {
            return activityLogService.getActivityLogBySourceId(ServiceAgreement.class, r.getId(), getDate(r));
        } else if (r instanceof DayRouteHeader) {
            DayRouteHeader dr = (DayRouteHeader) r;
            // A day route's log is stored under its route. It is keyed by the route id and the day
            // route's own date, not by getDate.
            return activityLogService.getActivityLogBySourceId(Route.class, dr.getRouteId(), dr.getDate());
        } else if (r instanceof Customer) {
            return activityLogService.getActivityLogBySourceId(Customer.class, r.getId(), getDate(r));
        } else if (r instanceof Employee) {
            return activityLogService.getActivityLogBySourceId(Employee.class, r.getId(), getDate(r));
        } else if (r instanceof ResourceGroup) {
            return activityLogService.getActivityLogBySourceId(
                ResourceGroup.class, r.getId(), getDate(r));
        }
        // Any other resource type yields null, so callers must handle a missing log.
        return null;
    }

    /**
     * Returns TimeUtility.firstDate() for every resource unless a subclass overrides this method
     * to select the log of another day.
     */
    protected LocalDate getDate(R r) {
        return TimeUtility.firstDate();
    }
    
}

/*
 * Exposes an employee's activity log for one fixed date as the attribute value itself, not as
 * text. The attribute reports itself as cached and typed as ActivityLog.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.employee.Employee;

import java.time.LocalDate;

public class EmployeeActivityLog extends AbstractActivityLogAttribute<Employee> {
    private LocalDate date;

    @Override
    public boolean isCached() {
        return true;
    }

    @Override
    public Class<?> getAttributeClass() {
        return ActivityLog.class;
    }

    public EmployeeActivityLog(ActivityLogService activityLogService, LocalDate date, String id) {
        super(id, activityLogService);
        this.date = date;
    }

    @Override
    public Object getAttribute(Employee e) {
        ActivityLog al = getActivityLog(e);
        return al;
    }

    @Override
    protected LocalDate getDate(Employee r) {
        return date;
    }
}

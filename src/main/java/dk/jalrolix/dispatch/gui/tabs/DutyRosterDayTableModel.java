package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;
import java.util.List;

/**
 * A {@link ResourceTableModel} to contain a {@link List} of {@link ActivityLog}
 * and supply data from these to Java Swing components. This table model is used
 * specifically for show data for a single date.
 */
public class DutyRosterDayTableModel extends ResourceTableModel<ActivityLog> {

    private LocalDate date;

    public DutyRosterDayTableModel(ServiceManager serviceManager) {
        super(serviceManager, ActivityLog.class, null);
    }

    @Override
    protected boolean acceptResource(ActivityLog dar) {
        // Only employee-sourced logs on the filter date pass; until a date is set, nothing is
        // accepted.
        if (dar.getSourceType() == Employee.class && date != null && date.equals(dar.getDate())) {
            // disregard DAR of inactive employees
            Employee e = serviceManager.getEmployeeService().getResource(dar.getSourceId());
            // An id the employee service cannot resolve is rejected the same way as an inactive
            // employee.
            if (e == null || !e.isActive()) {
                return false;
            }
            return super.acceptResource(dar);
        }
        return false;
    }

    /**
     * Applies a date filter, such that only {@link ActivityLog} with a date
     * equal to a given date will be loaded into this
     * {@link DutyRosterDayTableModel}.
     *
     * @param date the date to filter on
     */
    public void applyFilter(LocalDate date) {
        this.date = date;
        fetchResourcesAsync();
    }

    @Override
    protected boolean fetchResourcesCondition() {
        // Skips fetching until applyFilter has supplied a date.
        return date != null;
    }

    @Override
    protected List<ActivityLog> fetchResources() {
        // Passing the date as both bounds fetches a single day.
        return serviceManager.getActivityService().getResourcesByDate(date, date);
    }
}

package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

/**
 * A {@link ResourceTableModel} to contain a {@link List} of {@link ActivityLog}
 * and supply data from these to Java Swing components. This table model is used
 * specifically for show data for a single {@link Employee}.
 */
public class DutyRosterTableModel extends ResourceTableModel<ActivityLog> {

    private LocalDate from;
    private LocalDate to;

    private String employeeId;

    public DutyRosterTableModel(ServiceManager serviceManager) {
        this(serviceManager, null);
    }

    public DutyRosterTableModel(ServiceManager serviceManager, String reportId) {
        super(serviceManager, ActivityLog.class, reportId);
    }

    /**
     * Returns false here, so a fetch needs an employee id.
     */
    protected boolean allowEmptyEmployee() {
        return false;
    }

    @Override
    protected boolean acceptResource(ActivityLog dar) {
        if (dar.getSourceType() != Employee.class) {
            return false;
        }
        // With no employee set, logs pass only if allowEmptyEmployee returns true, which it does
        // not here.
        if (employeeId == null ? !allowEmptyEmployee() : !employeeId.equals(dar.getSourceId())) {
            return false;
        }
        if (from == null || to == null || from.isAfter(dar.getDate()) || to.isBefore(dar.getDate())) {
            return false;
        }
        return super.acceptResource(dar);
    }

    /**
     * Applies a date range filter, such that only {@link ActivityLog} with a
     * date equal to or between the given dates will be loaded into this
     * {@link DutyRosterTableModel}.
     *
     * @param from the earliest date to filter on
     * @param to the latest date to filter on
     */
    public void applyFilter(LocalDate from, LocalDate to) {
        // A missing bound keeps the previous range and skips the refetch.
        if (from == null || to == null) {
            return;
        }
        // the range is capped at 60 days after the start date
        this.from = from;
        // Example: a 90-day request ends at from plus 60 days; a 10-day request keeps its end. If
        // to precedes from, no log passes acceptResource.
        this.to = from.plusDays(60).isBefore(to) ? from.plusDays(60) : to;
        fetchResourcesAsync();
    }

    @Override
    protected boolean fetchResourcesCondition() {
        return to != null && from != null && (employeeId != null || allowEmptyEmployee());
    }

    @Override
    protected List<ActivityLog> fetchResources() {
        if (employeeId != null) {
            return serviceManager.getActivityService().getResourcesBySource(Employee.class, employeeId, from, to);
        } else {
            return serviceManager.getActivityService().getResourcesBySource(Employee.class, from, to);
        }
    }

    public void setEmployee(Employee employee, LocalDate from, LocalDate to) {
        // Clearing first means the previous employee's rows are gone even when null dates make
        // applyFilter return early.
        clearResourceList();
        employeeId = Optional.ofNullable(employee).map(AbstractResource::getId).orElse(null);
        applyFilter(from, to);
    }
}

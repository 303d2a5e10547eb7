/*
 * Builds the off-duty periods shown for one employee in a work plan view. Assigning an employee
 * leads to refreshByResource, which requests an update. refresh then loads that employee's
 * activity logs from the start date, keeps the days that count as off duty, and merges consecutive
 * days with the same activity type, note and approval into OffDuty periods before repainting the
 * owner component. Employee and activity log refresh events feed back into this path, and each one
 * requests an update only when the employee or the affected day appears to have changed.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.activity.WorktimeUtilBasis;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.sympa.OffDutyUtil;
import dk.jalrolix.dispatch.sympa.Sympa;
import dk.jalrolix.dispatch.time.HoursSchedule;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.version.VersionResource;
import dk.au.perpos.core.events.EventHandler;

import java.time.LocalDate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.swing.JComponent;

public class OffDutyHandler extends ResourcePeriodHandler<Employee> {

    /**
     * Current periods in ascending date order; refresh and setEmployee replace the whole list
     * rather than editing it in place.
     */
    private Collection<OffDuty> offDutys = new LinkedList<>();

    /**
     * Fallback type returned by getActivityType when a day has neither a fixed off-duty activity
     * nor an inactive state, for example a day outside the work schedule.
     */
    protected ActivityType offSchedule = ActivityTypeUtil.createActitityType("Ukendt", new TreeMap<>());

    /**
     * Kept apart from assignedResource so handleEmployeeUpdate can still match the employee when
     * it arrives after setEmployee.
     */
    protected String assignedEmployeeId; // Used if employee not loaded yet

    private WorktimeAgreedUtil worktimeUtil;

    private EventHandler<VersionRefreshResourceEvent<Employee>> emplyoeeHandler = (source, event) -> handleEmployeeUpdate(source, event);

    private EventHandler<VersionRefreshResourceEvent<ActivityLog>> activityLogHandler = (source, event) -> handleActivityLogUpdate(source, event);

    public OffDutyHandler(ServiceManager serviceManager, JComponent owner) {
        super(serviceManager, owner);

        worktimeUtil = new WorktimeAgreedUtil(serviceManager.getEmployeeService(), serviceManager.getActivityService());

        // After these registrations every employee or activity log refresh from the two services
        // reaches this object through the handler fields.
        serviceManager.getEmployeeService().resourceUpdated().addRefreshHandler(emplyoeeHandler);
        serviceManager.getActivityService().resourceUpdated().addRefreshHandler(activityLogHandler);
    }

    /**
     * The id is stored first. If the employee is already loaded, the update starts at once.
     * Otherwise the current periods stay as they are until handleEmployeeUpdate sees a matching
     * employee.
     */
    public void setEmployee(String employeeId) {
        this.assignedEmployeeId = employeeId;

        if (assignedEmployeeId != null) {
            Employee e = serviceManager.getEmployeeService().getResource(assignedEmployeeId);
            if (e != null) {
                refreshByResource(e);
            }
        } else {
            // No employee, no off duty periods
            this.assignedResource = null;
            this.offDutys = new LinkedList<>();
        }
    }

    @Override
    protected void refreshByResource(Employee employee) {
        // An update is requested only when no employee is set yet, a different employee arrives,
        // or the same employee's work schedule changed; any other edit to the employee leaves the
        // periods as they are.
        if (assignedResource == null || !assignedResource.getId().equals(employee.getId()) || !Objects.equals(assignedResource.getWorkSchedule(), employee.getWorkSchedule())) {
            this.assignedResource = employee;
            requestUpdate();
        }
    }

    /**
     * Rebuilds the periods from the assigned employee's activity logs, starting at loadFrom;
     * assignedResource must be non-null when this runs.
     */
    @Override
    protected void refresh(LocalDate loadFrom, LocalDate loadTo) {
        List<ActivityLog> activities = serviceManager.getActivityService().getResourcesBySource(Employee.class, assignedResource.getId(), loadFrom, null);

        // Keying by date means logs are visited in ascending date order, and a later log for the
        // same date replaces an earlier one.
        Map<LocalDate, ActivityLog> byDate = new TreeMap<>();
        for (ActivityLog al : activities) {
            if (isOffDuty(assignedResource, al)) {
                byDate.put(al.getDate(), al);
            }
        }

        // First generate off periods
        LinkedList<OffDuty> newOffDutys = new LinkedList<>();
        ActivityLog prev = null;
        LocalDate from = null;
        int days = 0;
        // The open period is held in prev, from and days. Example: off-duty logs on the 3rd and
        // 4th with equal type, note and approval, and one on the 6th, give a 2-day period from the
        // 3rd and a 1-day period from the 6th, because the 5th breaks the run.
        for (ActivityLog al : byDate.values()) {

            if (prev != null) {
                boolean sameActivity = sameActivity(prev, al);
                boolean nextDay = al.getDate().equals(prev.getDate().plusDays(1));

                // A change of type, note or approval, or a gap of one or more days, ends the open
                // period; clearing prev makes the current log start a new one below.
                if (!sameActivity || !nextDay) {
                    // Close off duty period
                    newOffDutys.add(closeOffDuty(from, days, prev));
                    prev = null;
                }
            }

            if (isOffDuty(assignedResource, al)) {
                if (prev == null) {
                    from = al.getDate();
                    days = 0;
                }
                prev = al;
                days++;
            }
        }

        // Close the last period
        if (prev != null) {
            newOffDutys.add(closeOffDuty(from, days, prev));
        }

        // Effectuate and notify update
        this.offDutys = newOffDutys;
        owner.repaint();
    }

    /**
     * Two logs continue the same period only when their resolved activity type, note and approval
     * all match; two nulls count as equal.
     */
    private boolean sameActivity(ActivityLog prev, ActivityLog actual) {
        return Objects.equals(getActivityType(prev), getActivityType(actual)) 
                && Objects.equals(OffDutyUtil.getActivityNote(prev), OffDutyUtil.getActivityNote(actual))
                && Objects.equals(OffDutyUtil.getActivityApproval(prev), OffDutyUtil.getActivityApproval(actual));
    }
    
    /**
     * The same test against an existing period, used when a single log changes.
     */
    private boolean sameActivity(OffDuty offDuty, ActivityLog actual) {
        return Objects.equals(offDuty.getActivityType(), getActivityType(actual)) 
                && Objects.equals(offDuty.getActivityNote(), OffDutyUtil.getActivityNote(actual))
                && Objects.equals(offDuty.getActivityApproval(), OffDutyUtil.getActivityApproval(actual));
    }

    
    /**
     * A day counts as off duty when any one holds: its log is not on duty for the employee, the
     * work schedule lists no working hours that date, or the employee is not active that date.
     * With no schedule, the schedule test is skipped.
     */
    private boolean isOffDuty(Employee e, ActivityLog al) {
        boolean offDuty = al != null && !WorktimeUtilBasis.onDuty(al, e);
        
        HoursSchedule schedule = e.getWorkSchedule();
        boolean offSchedule = false;
        if (schedule != null) {
            List<When> hoursByDay = schedule.getWorkingHours(al.getDate());
            offSchedule = hoursByDay == null || hoursByDay.isEmpty();
        }
        
        return offDuty || offSchedule || !e.isActiveOn(al.getDate());
    }

    /**
     * Resolves the type in this order: the log's fixed off-duty activity, then the employee's
     * inactive state for that date. Whichever key is found is looked up in the activity type
     * service; if both are null, the fallback offSchedule type is returned.
     */
    private ActivityType getActivityType(ActivityLog al) {

        String fixedActivity = WorktimeUtilBasis.offDutyActivity(al);
        if (fixedActivity == null) {
            fixedActivity = ActiveResourceUtil.getInactiveState(assignedResource, al.getDate());
        }

        if (fixedActivity != null) {
            return serviceManager.getActivityTypeService().getResource(fixedActivity);
        }

        // If the work period is just outside of defined workschedule
        return offSchedule;
    }

    private OffDuty closeOffDuty(LocalDate from, int days, ActivityLog prev) {
        ActivityType type = getActivityType(prev);
        Sympa.VactionApproval approval = OffDutyUtil.getActivityApproval(prev);
        String note = OffDutyUtil.getActivityNote(prev);
        return new OffDuty(from, days, type, approval, note);
    }

    public Collection<OffDuty> getOffDuty() {
        return offDutys;
    }

    /**
     * Returns the first period that contains the date, or null when none does.
     */
    public OffDuty getOffDuty(LocalDate date) {
        return offDutys.stream().filter(o -> o.isWithIn(date)).findFirst().orElse(null);
    }

    private void handleActivityLogUpdate(Object source, VersionRefreshResourceEvent event) {
        // While an update task is pending or running, the event is dropped, relying on that update
        // to reload the logs.
        if (this.task != null && !this.task.isCancelled() && !this.task.isDone()) {
            // Already requested update ignore
            return;
        }

        ActivityLog al = ((VersionResource<ActivityLog>) event.getValue()).getResource();
        if (this.assignedResource != null && al.getSourceId().equals(assignedResource.getId())) {
            // This activity log belongs to our employee.

            OffDuty offDuty = getOffDuty(al.getDate());

            // Check if this activity log belongs to off period
            // In this case refresh is happening
            // Else check if it is a changed state in dates outside existing period
            boolean changedState = false;
            // A log inside a period whose type, note or approval now differs sets the first flag.
            // An off-duty log on a day with no period sets the second. An on-duty log outside
            // every period sets neither, so nothing is reloaded.
            changedState |= offDuty != null && !sameActivity(offDuty, al);
            changedState |= offDuty == null && ! worktimeUtil.onDuty(al);
            
            if (changedState) {
                requestUpdate();
            }
        }
    }

    /**
     * Matches on assignedEmployeeId rather than assignedResource, so an employee that was not
     * loaded when setEmployee ran is picked up by its first refresh event.
     */
    private void handleEmployeeUpdate(Object source, VersionRefreshResourceEvent event) {
        Employee employee = ((VersionResource<Employee>) event.getValue()).getResource();
        if (employee.getId().equals(assignedEmployeeId)) {
            refreshByResource(employee);
        }
    }

}

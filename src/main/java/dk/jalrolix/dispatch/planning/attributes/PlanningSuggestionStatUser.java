/*
 * Shows the employee recorded on the activity log of the command behind a suggestion row. It finds
 * that command log through commandLog, then lets a PlanningStatEmployee delegate render the log's
 * employee property, giving an empty string when no log is found.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class PlanningSuggestionStatUser extends AbstractResourceAttribute<ActivityLog>{
    public static final String DEFAULT_ID = "planSuggestionUser";

    private final ActivityLogService activityLogService;
    private final PlanningStatEmployee delegate;

    public PlanningSuggestionStatUser(
        ActivityLogService activityLogService,
        ResourceProvider<Employee> employeeService
    ) {
        super(DEFAULT_ID);
        this.activityLogService = activityLogService;
        this.delegate = new PlanningStatEmployee(employeeService);
    }

    @Override
    public Object getAttribute(ActivityLog row) {
        ActivityLog commandLog = commandLog(activityLogService, row);

        return commandLog != null ? delegate.getAttribute(commandLog) : "";
    }

    /**
     * Package-private so the start time column can reuse it. Returns null when the row has no
     * commandId; otherwise it returns the activity log of the Command source with that id, looked
     * up together with the suggestion row's date.
     */
    static ActivityLog commandLog(ActivityLogService activityLogService, ActivityLog suggestionRow) {
        String commandId = suggestionRow.getProperty("commandId");
        if (commandId == null) {
          return null;
        }
        return activityLogService.getActivityLogBySourceId(Command.class, commandId, suggestionRow.getDate());
    }
}

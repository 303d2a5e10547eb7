/*
 * Shows the start time of the command behind a suggestion, not of the suggestion row itself. The
 * shared lookup in PlanningSuggestionStatUser finds the command's activity log, and a
 * PlanningStatStartTime delegate formats that log's startTime. A suggestion whose command log is
 * not found shows an empty string.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class PlanningSuggestionStatStartTime extends AbstractResourceAttribute<ActivityLog>{
    public static final String DEFAULT_ID = "planSuggestionStartTime";
    private final ActivityLogService activityLogService;
    private final PlanningStatStartTime delegate;

    public PlanningSuggestionStatStartTime(
        ActivityLogService activityLogService) {
        super(DEFAULT_ID);
        this.activityLogService = activityLogService;
        this.delegate = new PlanningStatStartTime();
    }

    @Override
    public Object getAttribute(ActivityLog row) {
        ActivityLog commandLog = PlanningSuggestionStatUser.commandLog(activityLogService, row);

        return commandLog != null ? delegate.getAttribute(commandLog) : "";
    }
}

/*
 * Keeps a table of activity log entries whose source type is Command, restricted to a date range.
 * applyFilter stores the range and starts an asynchronous fetch. fetchResourcesCondition holds
 * fetching back until both bounds exist. fetchResources asks the activity service for entries by
 * source and range. acceptResource checks the source type and the inclusive date bounds again
 * before deferring to the superclass.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;
import java.util.List;

/**
 * Table model for the planning statistics display.
 */
public class PlanningStatisticsTableModel extends ResourceTableModel<ActivityLog> {

    private LocalDate from;
    private LocalDate to;

    public PlanningStatisticsTableModel(ServiceManager serviceManager) {
        this(serviceManager, null);
    }

    public PlanningStatisticsTableModel( ServiceManager serviceManager, String reportId) {
        super(serviceManager, ActivityLog.class, reportId);
    }
    
    @Override
    protected boolean acceptResource(ActivityLog dar) {
        // only accept if it is the correct type of resource
        if (dar.getSourceType() != Command.class) return false;

        // only accept if the date is in the specified interval
        if (from == null || to == null || from.isAfter(dar.getDate()) || to.isBefore(dar.getDate())) {
            return false;
        }

        return super.acceptResource(dar);
    }
    
    public void applyFilter(LocalDate from, LocalDate to){
        // A null bound keeps the previous range and starts no fetch.
        if(from == null || to == null) return;

        this.from = from;
        // Caps the range at 60 days: from day 0 to day 90 becomes day 0 to day 60, while day 0 to
        // day 40 stays as given.
        this.to = from.plusDays(60).isBefore(to) ? from.plusDays(60) : to;
        fetchResourcesAsync();
    }

    @Override
    protected boolean fetchResourcesCondition() {
        return to != null && from != null;
    }

    @Override
    protected List<ActivityLog> fetchResources() {
        return serviceManager.getActivityService().getResourcesBySource(Command.class, from, to);
    }
}

/*
 * Keeps a table of activity log entries whose source type is PlanningSuggestion, restricted to a
 * date range. applyFilter stores the range, capped at 60 days after its start, and starts an
 * asynchronous fetch. Fetching is blocked until both bounds exist. The service query uses the same
 * source type and range, and acceptResource rechecks type and inclusive bounds before the
 * superclass check.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;

import java.time.LocalDate;
import java.util.List;

public class PlanningSuggestionStatisticsTableModel extends ResourceTableModel<ActivityLog> {
    private LocalDate from;
    private LocalDate to;

    public PlanningSuggestionStatisticsTableModel(ServiceManager serviceManager) {
        this(serviceManager, null);
    }

    public PlanningSuggestionStatisticsTableModel( ServiceManager serviceManager, String reportId) {
        super(serviceManager, ActivityLog.class, reportId);
    }

    @Override
    protected boolean acceptResource(ActivityLog dar) {
        if (dar.getSourceType() != PlanningSuggestion.class) return false;

        // Both bounds are inclusive: an entry dated exactly on from or to passes.
        if (from == null || to == null || from.isAfter(dar.getDate()) || to.isBefore(dar.getDate())) {
            return false;
        }

        return super.acceptResource(dar);
    }

    public void applyFilter(LocalDate from, LocalDate to){
        // A null bound leaves the previous range in place and skips the fetch.
        if(from == null || to == null) return;

        this.from = from;
        // For example, from day 0 to day 100 gives to = day 60.
        this.to = from.plusDays(60).isBefore(to) ? from.plusDays(60) : to;
        fetchResourcesAsync();
    }

    @Override
    protected boolean fetchResourcesCondition() {
        return to != null && from != null;
    }

    @Override
    protected List<ActivityLog> fetchResources() {
        return serviceManager.getActivityService().getResourcesBySource(PlanningSuggestion.class, from, to);
    }
}

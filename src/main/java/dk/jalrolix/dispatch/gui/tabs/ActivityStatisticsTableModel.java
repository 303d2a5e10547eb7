/*
 * Restricts the date-range activity table to logs from one source type, which each subclass
 * supplies through getSourceType. That type is applied twice: when fetching from the activity
 * service and again when each log is accepted as a row.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.List;

/**
 * ResourceTableModel listing activity logs for a specified date range from sources specified by a source type.
 */
public abstract class ActivityStatisticsTableModel extends DateRangeTableModel<ActivityLog> {

    protected ActivityStatisticsTableModel(ServiceManager serviceManager, String reportId) {
        super(serviceManager, ActivityLog.class, reportId);
    }

    protected abstract Class<? extends AbstractResource> getSourceType();

    @Override
    protected boolean acceptResource(ActivityLog r) {
        // The types are compared by identity, so a log whose source is a subclass of the requested
        // type is rejected.
        if (r.getSourceType() != getSourceType()) {
            return false;
        }
        return super.acceptResource(r);
    }

    @Override
    protected List<ActivityLog> fetchResources() {
        // The service is queried with the window that DateRangeTableModel stores in from and to.
        return serviceManager.getActivityService().getResourcesBySource(getSourceType(), from, to);
    }
}

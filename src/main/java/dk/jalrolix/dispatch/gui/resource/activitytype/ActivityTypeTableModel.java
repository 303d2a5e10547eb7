/*
 * Table model for activity types that only fixes the resource class to ActivityType and passes the
 * service manager and report id on to ResourceTableModel.
 */
package dk.jalrolix.dispatch.gui.resource.activitytype;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

/**
 * Model class for the activity type table
 * 
 *
 */
public class ActivityTypeTableModel extends ResourceTableModel<ActivityType>{

    public ActivityTypeTableModel(ServiceManager serviceManager, String reportId) {
        super(serviceManager, ActivityType.class, reportId);
    }

}

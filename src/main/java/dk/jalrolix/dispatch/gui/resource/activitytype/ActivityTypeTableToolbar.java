/*
 * Toolbar for the activity type table. It opens ActivityTypeDialog to create a type or, on a
 * click, to edit the clicked type, and it deletes a type through the activity type service.
 * Filtering is off and the delete button is enabled from the start.
 */
package dk.jalrolix.dispatch.gui.resource.activitytype;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableToolbar;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.event.MouseEvent;

/**
 * Gives the possibility to add activity types to the table
 *
 */
public class ActivityTypeTableToolbar extends ResourceTableToolbar<ActivityType>{

    public ActivityTypeTableToolbar(ResourceTable<ActivityType> table, ActivityTypeTableModel model, ServiceManager serviceManager){
        super(table, model, serviceManager);
        enableFiltering(false);
        deletebutton.setEnabled(true);
    }

    @Override
    protected void resourceCreated() {
        new ActivityTypeDialog(table, serviceManager);
    }
    
    @Override
    protected void resourceClicked(ActivityType r, MouseEvent e) {
        new ActivityTypeDialog(table, serviceManager,r);
    }

    @Override
    protected void resourceDeleted(ActivityType d) {
        // Deletion uses a modifier for the deleted type's own version.
        Version v = d.getVersion();
        VersionModifier vm = serviceManager.getVersionModifier(v);
        serviceManager.getActivityTypeService().deleteResource(d.getId(), vm);
    }

}

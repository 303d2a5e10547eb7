/*
 * Combo box of activity types, labelled by the activity type name and loaded from the activity
 * type service, with no extra filtering.
 */
package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.attributes.ActivityTypeName;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class TaskTypeComboBox extends ResourceComboBox<ActivityType> {

    public TaskTypeComboBox(ServiceManager sm, boolean addHandler) {
        super(sm, new ActivityTypeName(), sm.getActivityTypeService(),
                addHandler);
    }

 }

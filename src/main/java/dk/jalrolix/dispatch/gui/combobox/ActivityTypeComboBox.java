package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.attributes.ActivityTypeName;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class ActivityTypeComboBox extends ResourceComboBox<ActivityType> {
	public static final String ACTIVITYTYPE_LIST = "activityTypeList";

	/**
	 *
	 * @param sm
	 *            Service manager
	 * @param addHandler
	 *            True, if the combo should add a default change handler.
	 */
	public ActivityTypeComboBox(ServiceManager sm, boolean addHandler) {
		// Passes the activity type name attribute and the activity type service to the base combo
		// box. addHandler is forwarded unchanged.
		super(sm, new ActivityTypeName(), sm.getActivityTypeService(), addHandler);
	}
}

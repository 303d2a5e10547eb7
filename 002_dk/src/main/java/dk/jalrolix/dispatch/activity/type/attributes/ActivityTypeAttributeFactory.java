/*
 * Registers the default display attributes for activity types with the shared resource attribute
 * factory under the key "Activitytype". These are the name, three boolean property columns, a
 * combined flags column and the color. editResourceGroups is overridden to answer true for this
 * resource type.
 */
package dk.jalrolix.dispatch.activity.type.attributes;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceColorAttribute;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.attributes.BooleanPropertyAttribute;

public class ActivityTypeAttributeFactory extends ResourceAttributeFactory<ActivityType> {

	public ActivityTypeAttributeFactory(ResourceAttributeFactoryController controller,
			ResourceProvider<ResourceGroup> groupService, PropertyService propertyService, AttributeTranslater translater) {
		super(controller, groupService, propertyService, "Activitytype", translater);

		// The addDefaultAttribute calls follow the column order shown to users. Only the name and
		// the color are registered with genericTheme; the other four use the overload without a
		// theme.
		addDefaultAttribute(new ActivityTypeName(), genericTheme);
		addDefaultAttribute(new BooleanPropertyAttribute(ActivityType.PROPERTY_IS_OFF_DUTY));
		addDefaultAttribute(new BooleanPropertyAttribute(ActivityType.PROPERTY_IS_EXTRA));
		addDefaultAttribute(new BooleanPropertyAttribute(ActivityType.PROPERTY_IS_TIMEDEPENDENT));
		addDefaultAttribute(new ActivityTypeFlags());
		addDefaultAttribute(new ResourceColorAttribute(), genericTheme);
		
	}
	
	@Override
	protected boolean editResourceGroups() {
		return true;
	}

}

/*
 * Registers the attributes shown for activity types: a name attribute and a color tied to the
 * generic theme, the offDuty, extra and timedependent boolean properties, and an ActivityTypeFlags
 * attribute.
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

	public ActivityTypeAttributeFactory(ResourceAttributeFactoryController controller, ResourceProvider<ResourceGroup> groupService, PropertyService propertyService, AttributeTranslater translater) {
		super(controller, groupService, propertyService, "Activitytype", translater);
		addNameAttribute(new ActivityTypeName(), genericTheme);

		// These keys match the properties that ActivityTypeServiceImpl sets on its built-in types.
		addDefaultAttribute(new BooleanPropertyAttribute("offDuty"));
		addDefaultAttribute(new BooleanPropertyAttribute("extra"));
		addDefaultAttribute(new BooleanPropertyAttribute("timedependent"));
		addDefaultAttribute(new ActivityTypeFlags());
		addDefaultAttribute(new ResourceColorAttribute(), genericTheme);
	}

	@Override
	protected boolean editResourceGroups() {
		return true;
	}

}

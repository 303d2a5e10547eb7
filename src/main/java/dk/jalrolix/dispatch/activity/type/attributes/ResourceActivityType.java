/*
 * Shows which activity types a resource has, read from its "activitytype" property. The displayed
 * value splits the comma-separated ids and replaces each one with the type's name from the
 * provider. It falls back to the id itself when no type is found. The raw value is the unsplit
 * property string, and the attribute reports that property id and declares itself not editable.
 */
package dk.jalrolix.dispatch.activity.type.attributes;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Arrays;
import java.util.stream.Collectors;

public class ResourceActivityType<R extends AbstractResource> extends AbstractResourceAttribute<R>
        implements PropertyAttributeInterface {

    public static final String DEFAULT_ID = "activitytype";
    private ResourceProvider<ActivityType> activityTypeService;

    public ResourceActivityType(ResourceProvider<ActivityType> activityTypeService) {
        super(DEFAULT_ID);
        this.activityTypeService = activityTypeService;
    }
    
    @Override
    public String getAttribute(R resource) {
        // Example: "3,x" shows "Standard, x" when type 3 has its seeded name and x is unknown. An
        // empty or missing property gives an empty string.
        String[] activityTypes = ActivityTypeUtil.getActivityTypes(resource);
        return Arrays.asList(activityTypes).stream().map(this::getActivityTypeOrId).collect(Collectors.joining(", "));
    }
    
	@Override
	public Object getAttributeRaw(R resource) {
		return resource.getProperty(ActivityTypeUtil.PROPERTY_ACTIVITYTYPE);
	}

    @Override
    public String getPropertyId() {
        return ActivityTypeUtil.PROPERTY_ACTIVITYTYPE;
    }

    @Override
    public boolean isEditable() {
        return false;
    }
    
    private String getActivityTypeOrId(String id) {
    	ActivityType activityType = activityTypeService.getResource(id);
    	// Keeping the id instead of dropping it leaves types missing from the provider visible.
    	return activityType != null ? activityType.getName() : id;
    }
}

/*
 * Service contract for activity types: the property set they are stored in, and a call that
 * creates or replaces a type from its id, name and properties.
 */
package dk.jalrolix.dispatch.activity.type;

import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;

public interface ActivityTypeService extends ResourceService<ActivityType> {
	public static final String ACTIVITY_TYPE_PROPERTYSET = "activitytypes";

	void setActivityType(String id, String name, Map<String, String> properties, VersionModifier versionModifier);
}

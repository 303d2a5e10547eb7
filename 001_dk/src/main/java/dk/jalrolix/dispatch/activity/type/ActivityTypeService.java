/*
 * Declares the resource service for activity types and the property-set name they are stored
 * under.
 */
package dk.jalrolix.dispatch.activity.type;

import dk.jalrolix.dispatch.resource.ResourceService;

public interface ActivityTypeService extends ResourceService<ActivityType> {

    public final String ACTIVITY_TYPE_PROPERTYSET = "activitytypes";

}

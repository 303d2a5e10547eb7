/*
 * Name column for activity types. The raw value is the plain name, while the displayed value
 * appends " (tillæg)" to extra types, for example "Transport (tillæg)".
 */
package dk.jalrolix.dispatch.activity.type.attributes;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class ActivityTypeName extends AbstractResourceAttribute<ActivityType> {

	public static final String DEFAULT_ID = "name";

	public ActivityTypeName() {
		super(DEFAULT_ID);
	}

	@Override
	public Object getAttributeRaw(ActivityType type) {
		return type.getName();
	}
	
	@Override
	public Object getAttribute(ActivityType type) {
		return type.getName() + (type.isExtra() ? " (tillæg)" : "");
	}

}

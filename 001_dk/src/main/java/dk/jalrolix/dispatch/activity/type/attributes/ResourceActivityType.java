/*
 * Renders a resource's activity types as one display string, showing each type's name when the
 * provider knows the id and the raw id when it does not.
 */
package dk.jalrolix.dispatch.activity.type.attributes;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceReferenceAttribute;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Set;
import java.util.stream.Collectors;

public class ResourceActivityType<R extends AbstractResource> extends ResourceReferenceAttribute<R, ActivityType> {

	public static final String DEFAULT_ID = "activitytype";

	private ResourceProvider<ActivityType> activityTypeService;

	public ResourceActivityType(ResourceProvider<ActivityType> activityTypeService) {
		super(DEFAULT_ID, DEFAULT_ID, ActivityType.class, true, false);
		this.activityTypeService = activityTypeService;
	}

	@Override
	public String getAttribute(R r) {
		Set<String> activityTypes = ActivityTypeUtil.getActivityTypes(r);
		// Ids are joined with ", " in the set's iteration order; an empty set yields an empty
		// string.
		return activityTypes
				.stream()
				.map(this::getActivityTypeOrId)
				.collect(Collectors.joining(", "));
	}

	private String getActivityTypeOrId(String id) {
		ActivityType t = activityTypeService.getResource(id);
		// Unknown ids fall back to the id itself, so ids "3" and "x" with only "3" stored as
		// "Standard" give "Standard" and "x" in the joined text.
		return (t != null ? t.getName() : id);
	}

}

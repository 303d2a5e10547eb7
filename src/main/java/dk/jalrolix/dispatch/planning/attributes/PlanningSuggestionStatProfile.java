/*
 * Shows the planning profile used for a suggestion, read from an activity log row's profileId.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.NamedResource;

import java.util.Optional;

public class PlanningSuggestionStatProfile extends AbstractResourceAttribute<ActivityLog> {
    public static final String DEFAULT_ID = "planSuggestionProfile";
    private final ResourceProvider<PlanningProfile> planningProfileService;


    public PlanningSuggestionStatProfile(ResourceProvider<PlanningProfile> planningProfileService) {
        super(DEFAULT_ID);
        this.planningProfileService = planningProfileService;
    }

    @Override
    public Object getAttribute(ActivityLog row) {
        String profileId = row.getProperty("profileId");
        if (profileId == null)
            return "";
        // The id "original" is shown as a fixed label instead of being looked up.
        if ("original".equals(profileId))
            return "Nuværende";
        // A profile that is found but has no name falls back to the id, as a profile that is not
        // found does, because the Optional becomes empty after mapping the null name.
        return Optional.ofNullable(planningProfileService.getResource(profileId))
            .map(NamedResource::getName)
            .orElse(profileId);
    }
}

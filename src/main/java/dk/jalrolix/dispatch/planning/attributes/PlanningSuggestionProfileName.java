/*
 * Shows the name of the profile a suggestion was computed with, falling back to a fixed label or
 * the raw profile id when no profile resolves.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.NamedResource;

import java.util.Optional;

public class PlanningSuggestionProfileName extends AbstractResourceAttribute<PlanningSuggestion> {
    public final static String DEFAULT_ID = "profileName";
    private ResourceProvider<PlanningProfile> planningProfileService;

    public PlanningSuggestionProfileName(ResourceProvider<PlanningProfile> planningProfileService) {
        super(DEFAULT_ID);
        this.planningProfileService = planningProfileService;
    }

    @Override
    public Object getAttribute(PlanningSuggestion resource) {
        String profile = resource.getProfileId();
        // When the provider has no profile for the id, the id "original" is shown as the fixed
        // label "Uændret", and any other id is shown as is.
        return Optional.ofNullable(planningProfileService.getResource(profile)).map(NamedResource::getName)
                .orElse(profile.equals("original") ? "Uændret" : profile);
    }
}

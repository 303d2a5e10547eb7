/*
 * Shows the planning profiles an operation refers to as one comma-separated line of profile names.
 * Each reference is resolved through the profile provider given at construction.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationUtil;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.version.ResourceReference;

import java.util.Objects;
import java.util.stream.Collectors;

public class PlanningOperationProfiles extends AbstractPropertyAttribute<PlanningOperation> implements PropertyAttributeInterface {
    public final static String DEFAULT_ID = "profiles";

    private ResourceProvider<PlanningProfile> planningProfileService;

    public PlanningOperationProfiles(
            ResourceProvider<PlanningProfile> planningProfileService
    ) {
        super(DEFAULT_ID, "profiles");
        this.planningProfileService = planningProfileService;
    }

    @Override
    public Object getAttribute(PlanningOperation operation) {
        // Names keep the order of the references, and references whose profile the provider cannot
        // find are dropped. Two references with one missing give a single name, and no references
        // give an empty string.
        var roles = PlanningOperationUtil.getPlanningProfiles(operation);
        return roles.stream().map(ResourceReference::getReferenceId).map(planningProfileService::getResource)
                .filter(Objects::nonNull).map(NamedResource::getName).collect(Collectors.joining(", "));
    }
}

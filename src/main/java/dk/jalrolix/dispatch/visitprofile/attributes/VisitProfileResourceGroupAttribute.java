/*
 * Names the resource groups found in a customer's filtered visit profile. When there is no
 * profile, or it has no groups, it returns one of two fixed messages instead. Once the refresh
 * monitor starts, it also recomputes the value for whichever resource the visit profile provider
 * reports as updated.
 */
package dk.jalrolix.dispatch.visitprofile.attributes;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.ResourceAttributeRefreshMonitor;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;

import java.util.Optional;

public class VisitProfileResourceGroupAttribute extends AbstractVisitProfileAttribute implements ResourceAttributeRefreshMonitor {

    public static final String DEFAULT_ID = "visitProfileResourceGroup";
    
    private ResourceProvider<ResourceGroup> resourceGroupService;

    public VisitProfileResourceGroupAttribute(VisitProfileProvider visitProfileProvider, ResourceProvider<ResourceGroup> resourceGroupService, ActivityLogService activityLogService) {
        super(DEFAULT_ID, visitProfileProvider, activityLogService);
        this.resourceGroupService = resourceGroupService;
    }

    @Override
	public void startRefreshMonitor() {
        // Each update event from the provider leads to resourceRefreshed with the id of the
        // updated item.
        visitProfileProvider.resourceUpdated().addRefreshHandler((s, r) -> {
			resourceRefreshed(r.getUpdated().getId());
		});
	}

    @Override
    public String getAttribute(Customer customer) {
        VisitProfile profile = getVisitProfile(customer.getId());
        // A null profile covers unset date or part-of-day filters as well as customers without a
        // profile. All of these get the second fixed message.
        if (profile != null) {
            // An empty group set gives the first fixed message. Otherwise the names are built by
            // ResourceGroupUtil with this attribute's translater.
            return Optional.of(profile)
                .map(p -> p.getResourceGroups())
                .filter(groups -> !groups.isEmpty())
                .map(groups -> ResourceGroupUtil.getNames(groups, resourceGroupService, getTranslater()))
                .orElse("Ingen besøgsprofil i dette organisationsniveau");
        }
        return "Besøgsprofil ikke beregnet";
    }
}

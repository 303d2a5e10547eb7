/*
 * Sums a customer's visit profile goal over the selected resource groups for the selected part of
 * day, giving 0 when nothing applies. The goal object comes from a VisitProfileGoalUtil. Each
 * group's value is looked up through a VisitProfileDefaultGoalUtil, which is replaced when the
 * refresh monitor starts.
 */
package dk.jalrolix.dispatch.visitprofile.attributes;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceAttributeRefreshMonitor;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.PartOfDayUtil;
import dk.jalrolix.dispatch.visitprofile.VisitProfileDefaultGoalUtil;
import dk.jalrolix.dispatch.visitprofile.VisitProfileGoal;
import dk.jalrolix.dispatch.visitprofile.VisitProfileGoalUtil;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;

import java.util.Objects;

public class VisitProfileGoalAttribute extends AbstractVisitProfileAttribute implements ResourceAttributeRefreshMonitor {

    public static final String DEFAULT_ID = "visitProfileGoal";

    private VisitProfileGoalUtil goalUtil;
    private VisitProfileDefaultGoalUtil defaultGoalUtil;
    private ResourceProvider<ResourceGroup> resourceGroupService;

    public VisitProfileGoalAttribute(VisitProfileProvider visitProfileProvider, PropertyService propertyService, ResourceProvider<ResourceGroup> resourceGroupService, ActivityLogService activityLogService) {
        super(DEFAULT_ID, visitProfileProvider, activityLogService);
        this.resourceGroupService = resourceGroupService;
        this.goalUtil = new VisitProfileGoalUtil(new PartOfDayUtil(propertyService));
        // The third argument is 10_000L here and 0L once startRefreshMonitor has run. Both
        // instances share the same goalUtil and resource group service.
        this.defaultGoalUtil = new VisitProfileDefaultGoalUtil(resourceGroupService, goalUtil, 10_000L);
    }

    @Override
    public void startRefreshMonitor() {
       // Replaces the helper, so every getAttribute call after this uses the 0L instance.
       this.defaultGoalUtil = new VisitProfileDefaultGoalUtil(resourceGroupService, goalUtil, 0L);
    }

    @Override
    public Class<?> getAttributeClass() {
        return Double.class;
    }

    @Override
    public Double getAttribute(Customer p) {
        VisitProfileGoal goal = goalUtil.getVisitProfileGoal(p);
        // Null per-group goals are dropped before summing. With no selected groups, or only null
        // goals, the reduce is empty and 0 is returned. Example: goals of 2.0, null and 1.5 give
        // 3.5.
        return getResourceGroups().stream()
            .map(rg -> defaultGoalUtil.getGoal(goal, rg, getPartOfDay()))
            .filter(Objects::nonNull)
            .reduce(Double::sum)
            .orElse(0d);
    }


}

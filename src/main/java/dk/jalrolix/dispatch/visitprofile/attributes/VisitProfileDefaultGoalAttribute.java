/*
 * Shows a resource group's visit profile goals as one text. Every goal entry across the goal's
 * resource groups is listed, ordered by the start value of its key and joined with commas.
 */
package dk.jalrolix.dispatch.visitprofile.attributes;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.PartOfDayUtil;
import dk.jalrolix.dispatch.visitprofile.VisitProfileGoal;
import dk.jalrolix.dispatch.visitprofile.VisitProfileGoalUtil;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public class VisitProfileDefaultGoalAttribute extends AbstractPropertyAttribute<ResourceGroup>{

    public static final String DEFAULT_ID = "visitProfileGoal";


    /**
     * Built once with a PartOfDayUtil over the given property service and reused for every group.
     */
    private VisitProfileGoalUtil goalUtil;
    
    public VisitProfileDefaultGoalAttribute(PropertyService propertyService) {
        super(DEFAULT_ID, DEFAULT_ID);
        goalUtil = new VisitProfileGoalUtil(new PartOfDayUtil(propertyService));
    }


    @Override
    public String getAttribute(ResourceGroup p) {
       // Example: entries whose keys start at 14 and 8, with values 2.5 and 1, come out as "B:
       // 1.0, A: 2.5". %.1f rounds each value to one decimal and uses the default locale's decimal
       // separator. Entries with equal starts keep their stream order.
       VisitProfileGoal goal = goalUtil.getVisitProfileGoal(p);
       return goal.getResourceGroups().stream()
       .map(rg -> goal.getGoal(rg))
       .map(Map::entrySet)
       .flatMap(Collection::stream)
       .sorted((a,b) -> Integer.compare(a.getKey().getWhen().getFrom(), b.getKey().getWhen().getFrom()))
       .map(e -> String.format("%s: %.1f", e.getKey().getName(), e.getValue()))
       .collect(Collectors.joining(", "));
    }
}

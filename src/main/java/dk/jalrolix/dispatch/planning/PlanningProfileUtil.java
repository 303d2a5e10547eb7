/*
 * Factory helpers: one wraps a property service in the profile service implementation, the other
 * builds a standalone profile carrying the null version.
 */
package dk.jalrolix.dispatch.planning;

import dk.jalrolix.dispatch.planning.impl.PlanningProfileServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class PlanningProfileUtil {
    public static PlanningProfileService getPlanningProfileService(PropertyService propertyService){
        return new PlanningProfileServiceImpl(propertyService);
    }

    /**
     * Stash weights are parsed from prop right away.
     */
    public static PlanningProfile createPlanningProfile(String id, String name, Map<String, String> prop) {
        return new PlanningProfile(id, name, prop, Version.getNullVersion());
    }
}

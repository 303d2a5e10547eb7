/*
 * Resource service for planning profiles; the constant names the property set holding them.
 */
package dk.jalrolix.dispatch.planning;

import dk.jalrolix.dispatch.resource.ResourceService;

public interface PlanningProfileService extends ResourceService<PlanningProfile> {
    public static final String PLANNING_PROFILE_PROPERTYSET = "planningprofiles";
}

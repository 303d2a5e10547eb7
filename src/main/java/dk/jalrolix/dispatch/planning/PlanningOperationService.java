/*
 * Resource service for planning operations, plus the name of their property set.
 */
package dk.jalrolix.dispatch.planning;

import dk.jalrolix.dispatch.resource.ResourceService;

public interface PlanningOperationService extends ResourceService<PlanningOperation> {

	public final static String PLANNING_OPERATION_PROPERTYSET = "planningoperations";
	
}

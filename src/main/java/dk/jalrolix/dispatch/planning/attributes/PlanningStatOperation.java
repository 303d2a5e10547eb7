/*
 * Shows the planning operation of an activity log row by name, resolved through the operation
 * provider from the row's operationId.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class PlanningStatOperation extends AbstractResourceAttribute<ActivityLog> {
    public static final String DEFAULT_ID = "planStatOperation";
    private final ResourceProvider<PlanningOperation> planningOperationService;


    public PlanningStatOperation(ResourceProvider<PlanningOperation> planningOperationService) {
        super(DEFAULT_ID);
        this.planningOperationService = planningOperationService;
    }

    @Override
    public Object getAttribute(ActivityLog row) {

        String operationId = row.getProperty("operationId");
        if (operationId != null) {
            PlanningOperation op = planningOperationService.getResource(operationId);
            if (op != null) {
                return op.getName();
            }
        }
        // An id with no matching operation is shown as the id itself, and a row without an id
        // gives an empty string. The provider is consulted only when an id is present.
        return operationId != null ? operationId : "";
    }
}

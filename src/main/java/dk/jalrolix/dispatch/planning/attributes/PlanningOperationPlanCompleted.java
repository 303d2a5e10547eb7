/*
 * Exposes whether an operation plans completed visits as a Boolean attribute. This is the same
 * shouldPlanCompleted flag that PlanningUtil checks before cutting off past days and visits.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

public class PlanningOperationPlanCompleted extends AbstractPropertyAttribute<PlanningOperation> {
    public final static String DEFAULT_ID = "planCompleted";

    public PlanningOperationPlanCompleted() {
        super(DEFAULT_ID, "planCompleted");
    }

    @Override
    public Class<?> getAttributeClass() {
        return Boolean.class;
    }

    @Override
    public Boolean getAttribute(PlanningOperation operation) {
        return operation.shouldPlanCompleted();
    }
}

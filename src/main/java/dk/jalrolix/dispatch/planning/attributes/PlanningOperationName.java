/*
 * Shows an operation's name as a plain resource attribute under the id "name", without a property
 * key or translation.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class PlanningOperationName extends AbstractResourceAttribute<PlanningOperation> {
    public final static String DEFAULT_ID = "name";

    public PlanningOperationName() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(PlanningOperation operation) {
        return operation.getName();
    }
}

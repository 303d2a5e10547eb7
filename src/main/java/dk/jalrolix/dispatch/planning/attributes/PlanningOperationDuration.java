/*
 * Exposes the operation's planning duration as an Integer attribute. Its id "planDuration" differs
 * from its property key "duration", and the value comes from getPlanningDuration().
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

public class PlanningOperationDuration extends AbstractPropertyAttribute<PlanningOperation> {
    public final static String DEFAULT_ID = "planDuration";

    public PlanningOperationDuration() {
        super(DEFAULT_ID, "duration");
    }

    @Override
    public Class<?> getAttributeClass() {
        return Integer.class;
    }

    @Override
    public Integer getAttribute(PlanningOperation operation) {
        return operation.getPlanningDuration();
    }
}

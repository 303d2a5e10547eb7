/*
 * Exposes an operation's skip-initial-check setting as a Boolean attribute, with id and property
 * key both "skipInitialCheck" and the value read from operation.skipInitialCheck().
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

public class PlanningOperationSkipInitialCheck extends AbstractPropertyAttribute<PlanningOperation> {
    public final static String DEFAULT_ID = "skipInitialCheck";

    public PlanningOperationSkipInitialCheck() {
        super(DEFAULT_ID, "skipInitialCheck");
    }

    @Override
    public Class<?> getAttributeClass() {
        return Boolean.class;
    }

    @Override
    public Boolean getAttribute(PlanningOperation operation) {
        return operation.skipInitialCheck();
    }
}

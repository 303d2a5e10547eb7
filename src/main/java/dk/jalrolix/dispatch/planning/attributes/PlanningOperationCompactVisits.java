/*
 * Exposes an operation's compact-visits setting as a Boolean attribute whose id and property key
 * are both "compactVisits". The value is taken from operation.compactVisits() rather than read
 * through the property key.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

public class PlanningOperationCompactVisits extends AbstractPropertyAttribute<PlanningOperation> {
    public final static String DEFAULT_ID = "compactVisits";

    public PlanningOperationCompactVisits() {
        super(DEFAULT_ID, "compactVisits");
    }

    @Override
    public Class<?> getAttributeClass() {
        return Boolean.class;
    }

    @Override
    public Boolean getAttribute(PlanningOperation operation) {
        return operation.compactVisits();
    }
}

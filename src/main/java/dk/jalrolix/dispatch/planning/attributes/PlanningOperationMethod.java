/*
 * Shows an operation's method property translated for display, with an empty string when the
 * property is unset.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

public class PlanningOperationMethod extends AbstractPropertyAttribute<PlanningOperation> {
    public final static String DEFAULT_ID = "method";

    public PlanningOperationMethod() {
        super(DEFAULT_ID, "method");
    }

    @Override
    public Object getAttribute(PlanningOperation operation) {
        // The property is looked up by this attribute's property key, "method".
        var method = operation.getProperty(getPropertyId());
        return method != null ? translate(method) : "";
    }
}

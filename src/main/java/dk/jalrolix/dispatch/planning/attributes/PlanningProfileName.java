/*
 * Shows a planning profile's name as a resource attribute under the id "planningProfileName";
 * PlanningProfileAttributeFactory registers it first, with the generic theme.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class PlanningProfileName extends AbstractResourceAttribute<PlanningProfile> {
    public final static String DEFAULT_ID = "planningProfileName";

    public PlanningProfileName() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(PlanningProfile resource) {
        return resource.getName();
    }
}

/*
 * Shows a rota visit's planned duration as text.
 */
package dk.jalrolix.dispatch.rota.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.rota.RotaVisit;

public class VisitPlannedDuration extends AbstractResourceAttribute<RotaVisit> {
    public VisitPlannedDuration(String id) {
        super(id);
    }

    @Override
    public String getAttribute(RotaVisit v) {
        // Joining with "" turns the int duration into a string, so 45 becomes "45".
        return "" + v.when().getDuration();
    }
}

/*
 * Shows the end of a rota visit's planned time, formatted as an hour string.
 */
package dk.jalrolix.dispatch.rota.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.When;

public class VisitPlannedEndTime extends AbstractResourceAttribute<RotaVisit> {
    public VisitPlannedEndTime(String id) {
        super(id);
    }

    @Override
    public When getAttributeRaw(RotaVisit v) {
        return v.when();
    }

    @Override
    public Object getAttribute(RotaVisit v) {
        // Only the display value is cut down to the end time, which is formatted by
        // When.toHourStringLeadingZero.
        return When.toHourStringLeadingZero(v.when().getTo());
    }
}

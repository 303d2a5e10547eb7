/*
 * Exposes a visit's requested time as a read-only hour-interval attribute, read from the shared
 * requested-hour property and tied to that same property id.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.time.When;

public class VisitRequestedHour extends VisitRequestedTimeAbstract implements PropertyAttributeInterface {

	public static final String DEFAULT_ID = "requestedhour";

	public VisitRequestedHour() {
		this(DEFAULT_ID);
	}

	public VisitRequestedHour(String id) {
		super(id);
	}

	@Override
	public Object getAttribute(ServiceVisit v) {
		// A visit without the property yields an empty string rather than null.
		When d = getRequestedWhenDate(v);
		return d != null ? d.toHourInterval() : "";
	}

    @Override
    public String getPropertyId() {
        return VisitRequestedTimeAbstract.REQUESTED_VISIT_HOUR;
    }

    @Override
    public boolean isEditable() {
        return false;
    }
}

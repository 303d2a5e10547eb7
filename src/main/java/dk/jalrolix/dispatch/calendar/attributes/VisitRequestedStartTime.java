/*
 * Shows only the start of a visit's requested time as an hour string, or an empty string when the
 * visit has no requested-time property.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;

public class VisitRequestedStartTime extends VisitRequestedTimeAbstract {
	public VisitRequestedStartTime(String id) {
		super(id);
	}

	public VisitRequestedStartTime() {
		this("requestedstarttime");
	}

	@Override
	public Object getAttribute(ServiceVisit v) {
		When d = getRequestedWhenDate(v);
		return d != null ? WhenDate.toHourString(d.getFrom()) : "";
	}
}

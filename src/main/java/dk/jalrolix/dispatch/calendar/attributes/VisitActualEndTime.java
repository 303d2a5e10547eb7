/*
 * Shows the end of a visit's actual time span as a zero-padded hour string, or empty text when no
 * actual span exists.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.time.When;

public class VisitActualEndTime extends VisitActualTimeAbstract {

	public VisitActualEndTime(String id) {
		super(id);
	}
	
	public VisitActualEndTime() {
		this("actualendtime");
	}

	@Override
	public Object getAttribute(ServiceVisit v) {
		When d = getActualWhenDate(v);
		return d != null ? When.toHourStringLeadingZero(d.getTo()) : ""; 
	}
}

/*
 * Shows the start of a visit's actual time span as a zero-padded hour string, in the same way as
 * the end time attribute, and gives empty text when no actual span exists.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.time.When;

public class VisitActualStartTime extends VisitActualTimeAbstract {

	public VisitActualStartTime(String id) {
		super(id);
	}
	
	public VisitActualStartTime() {
		this("actualstarttime");
	}
	
	@Override
	public Object getAttribute(ServiceVisit v) {
		When d = getActualWhenDate(v);
		return d != null ? When.toHourStringLeadingZero(d.getFrom()) : "";
	}
}

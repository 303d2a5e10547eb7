/*
 * Shows the start of a visit's planned span as a zero-padded hour string; its raw value is the
 * full span text from hoursToString, the same as for the planned end time.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.When;

public class VisitPlannedStartTime extends AbstractResourceAttribute<ServiceVisit> {

	private static final String ID = "plannedstarttime";
	
	public VisitPlannedStartTime() {
		super(ID);
	}

	@Override
	public String getAttributeRaw(ServiceVisit v) {
		// Narrows the return type to String and returns the same text that VisitHour displays.
		return v.when().hoursToString(); 
	}
	
	@Override
	public Object getAttribute(ServiceVisit v) {
		return When.toHourStringLeadingZero(v.when().getFrom());
	}
	
}

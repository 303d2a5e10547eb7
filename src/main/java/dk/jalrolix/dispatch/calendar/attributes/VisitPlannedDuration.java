/*
 * Shows a visit's planned duration as a string; joining it to "" turns the value from
 * when().getDuration() into text.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class VisitPlannedDuration extends AbstractResourceAttribute<ServiceVisit> {

	private static final String ID = "plannedduration";
	
	public VisitPlannedDuration() {
		super(ID);
	}
	
	@Override
	public String getAttribute(ServiceVisit v) {
		return "" + v.when().getDuration();
	}
	
}

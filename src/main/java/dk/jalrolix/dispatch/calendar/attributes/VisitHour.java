/*
 * Shows a visit's planned time span as text using hoursToString, under DEFAULT_ID or an id the
 * caller chooses.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class VisitHour extends AbstractResourceAttribute<ServiceVisit> {

	public static final String DEFAULT_ID = "hour";
	
	public VisitHour() {
		this(DEFAULT_ID);
	}
	
	public VisitHour(String id) {
		super(id);
	}
	
	@Override
	public Object getAttribute(ServiceVisit v) {
		return v.when().hoursToString();
	}
	
}

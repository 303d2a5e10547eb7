/*
 * Shows the planned date of a visit, taken from the local date of when() and formatted by
 * DateFormatter as a date without a time.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DateFormatter;

public class VisitDate extends AbstractResourceAttribute<ServiceVisit> {

	public static final String DEFAULT_ID = "date";
	
	public VisitDate() {
		this(DEFAULT_ID);
	}
	
	public VisitDate(String id) {
		super(id);
	}
	
	@Override
	public Object getAttribute(ServiceVisit v) {
		return DateFormatter.formatDateOnly(v.when().getLocalDate());
	}
	
}

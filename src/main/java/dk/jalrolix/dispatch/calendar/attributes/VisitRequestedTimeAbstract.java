/*
 * Base for attributes of a visit's requested time: the time is kept as an encoded string in one
 * visit property, which subclasses decode and format while the raw attribute stays the stored
 * string.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.encoding.EncoderFactory;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.When;

public abstract class VisitRequestedTimeAbstract extends AbstractResourceAttribute<ServiceVisit> {
    
    public static final String REQUESTED_VISIT_HOUR = "requestedVisitHour";

	public VisitRequestedTimeAbstract(String id) {
		super(id);
	}

	public static When getRequestedWhenDate(ServiceVisit v) {
		String s = v.getProperty(REQUESTED_VISIT_HOUR);
		if (s != null) {
			return EncoderFactory.decode(When.class, s);
		}
		return null;
	}

	@Override
	public Object getAttributeRaw(ServiceVisit v) {
		return v.getProperty(REQUESTED_VISIT_HOUR);
	}
}

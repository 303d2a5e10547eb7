/*
 * Exposes the length of a visit's actual time span as text. It is read-only and reports on the
 * actualVisitDuration property, not on its own attribute id.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.time.When;

public class VisitActualDuration extends VisitActualTimeAbstract implements PropertyAttributeInterface {

	public static final String DEFAULT_ID = "actualduration";
	
	public static final String ACTUAL_VISIT_DURATION = "actualVisitDuration";
	
	public VisitActualDuration() {
		this(DEFAULT_ID);
	}
	
	public VisitActualDuration(String id) {
		super(id);
	}
	
	@Override
	public Object getAttribute(ServiceVisit v) {
		When d = getActualWhenDate(v);
		// The duration is returned as a decimal string; a visit with no actual span yields the
		// empty string instead of null.
		return d != null ? Integer.toString(d.getDuration()) : "";
	}
	
	@Override
	public String getPropertyId() {
		// The property id differs from DEFAULT_ID, so the attribute id and the property it reports
		// on are separate names.
		return ACTUAL_VISIT_DURATION;
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
}

/*
 * Shows a visit's actual time span as an hour interval. It is read-only and reports on the same
 * actualWhen property that the base class reads for the raw value.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.time.When;

public class VisitActualHour extends VisitActualTimeAbstract implements PropertyAttributeInterface {

	public static final String DEFAULT_ID = "actualhour";
	
	public VisitActualHour() {
		this(DEFAULT_ID);
	}
	
	public VisitActualHour(String id) {
		super(id);
	}	
	
	@Override
	public Object getAttribute(ServiceVisit v) {
		When d = getActualWhenDate(v);
		return d != null ? d.toHourInterval() : ""; 
	}

  @Override
  public String getPropertyId() {
    // Matches the key read in getAttributeRaw, so the displayed value and the raw value come from
    // one property.
    return "actualWhen";
  }

  @Override
  public boolean isEditable() {
    return false;
  }

}

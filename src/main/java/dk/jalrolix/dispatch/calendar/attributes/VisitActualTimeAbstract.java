/*
 * Base for attributes derived from a visit's actual time span. Subclasses format the When returned
 * by getActualWhenDate, while the raw value is the actualWhen property as stored.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.When;

public abstract class VisitActualTimeAbstract extends AbstractResourceAttribute<ServiceVisit> {

	public VisitActualTimeAbstract(String id) {
		super(id);
	}
	
	public static When getActualWhenDate(ServiceVisit v) {
		// Every subclass here treats a null result as "no actual time" and returns the empty
		// string.
		return ServiceVisitUtil.getVisitWhenActual(v);
	}
	
	@Override
	public Object getAttributeRaw(ServiceVisit v) {
		return v.getProperty("actualWhen");
	}

}

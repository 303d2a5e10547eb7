/*
 * Shows the rota date of a visit, which ServiceVisit.getRotaDate derives from the visit's id,
 * formatted as a date only.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DateFormatter;

import java.time.LocalDate;
import java.util.Optional;

public class VisitOriginalDate extends AbstractResourceAttribute<ServiceVisit> {

	public static final String DEFAULT_ID = "rotaDate";
	
	public VisitOriginalDate() {
		this(DEFAULT_ID);
	}
	
	public VisitOriginalDate(String id) {
		super(id);
	}
	
	@Override
	public Object getAttribute(ServiceVisit v) {
		// When the id yields no rota date, the planned date from when() is used instead, so a date
		// is always formatted.
		LocalDate d = Optional.ofNullable(ServiceVisit.getRotaDate(v.getId())).orElse(v.when().getLocalDate());
		return DateFormatter.formatDateOnly(d);
	}
}

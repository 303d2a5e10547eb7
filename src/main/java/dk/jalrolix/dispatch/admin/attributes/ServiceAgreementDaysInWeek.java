package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.LocaleTerms;

import java.util.List;

/**
 * String representing what days of the week a task is active.
 * 
 * Preferably switch to general resource attribute reflecting dayOfWeek attributes in service agreement
 * 
 *
 */
public class ServiceAgreementDaysInWeek extends AbstractResourceAttribute<ServiceAgreement> {
	public static final String DEFAULT_ID = "daysinweek";

	public ServiceAgreementDaysInWeek() {
		this(DEFAULT_ID);
	}

	public ServiceAgreementDaysInWeek(String id) {
		super(id);
	}

	@Override
	public Object getAttribute(ServiceAgreement sa) {
		List<DayOfWeek> days = sa.getVisitHours().getDays();
		String s = "";
		// Gives one character per weekday in DayOfWeek order: the first letter of the day name if
		// the day is visited, "-" otherwise. With two visited days, for example, this gives
		// something like "M-W----".
		for(DayOfWeek day: DayOfWeek.values()){
			if (days.contains(day))
				s = s + LocaleTerms.getDayName(day, true).toString().substring(0,1);
			else
				s = s + "-";
		}
		return s;
	}
}

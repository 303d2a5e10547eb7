/*
 * Shows the weekday of a duty day's date, passing it through the inherited translate method before
 * display.
 */
package dk.jalrolix.dispatch.dutyroster.attributes;

import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DayOfWeek;

public class DutyDayDayOfWeek extends AbstractResourceAttribute<DutyDay> {

	public final static String DEFAULT_ID = "dayofweek";
	
	public DutyDayDayOfWeek() {
		super(DEFAULT_ID);
	}
	
	public DutyDayDayOfWeek(String id) {
		super(id);
	}

	@Override
	public Object getAttribute(DutyDay dd) {
		return translate(DayOfWeek.getDayOfWeek(dd.getDate()));
	}

}

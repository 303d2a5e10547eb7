/*
 * Shows a duty day's date as a date-only string, under the id date or under an id the caller
 * supplies.
 */
package dk.jalrolix.dispatch.dutyroster.attributes;

import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DateFormatter;

public class DutyDayDate extends AbstractResourceAttribute<DutyDay> {
	
	public final static String DEFAULT_ID = "date";
	
	public DutyDayDate() {
		super(DEFAULT_ID);
	}
	
	public DutyDayDate(String id) {
		super(id);
	}

	@Override
	public Object getAttribute(DutyDay dd) {
		return DateFormatter.formatDateOnly(dd.getDate());
	}

}

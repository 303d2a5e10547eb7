/*
 * Shows a duty day's scheduled worktime, as given by WorktimeFinalUtil, as an interval string,
 * with an empty string when none is found.
 */
package dk.jalrolix.dispatch.dutyroster.attributes;

import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.WorktimeFinalUtil;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.time.When;

import java.util.List;

public class DutyDayScheduledWorktime extends AbstractPropertyAttribute<DutyDay> {
	
	public final static String DEFAULT_ID = "scheduledWorktime";

	public DutyDayScheduledWorktime() {
		super(DEFAULT_ID, DEFAULT_ID);
	}

	@Override
	public Object getAttribute(DutyDay dd) {
		final List<When> v = WorktimeFinalUtil.getScheduledWorktime(dd);
		return v != null ? When.whenListToString(v) : "";
	}

}

/*
 * Shows a duty day's route worktime, as given by WorktimeFinalUtil, as an interval string; no
 * route worktime shows as an empty string.
 */
package dk.jalrolix.dispatch.dutyroster.attributes;

import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.WorktimeFinalUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.When;

import java.util.List;

public class DutyDayRouteWorktime extends AbstractResourceAttribute<DutyDay> {

	public final static String DEFAULT_ID = "routeWorktime";
	
	public DutyDayRouteWorktime() {
		super(DEFAULT_ID);
	}

	@Override
	public Object getAttribute(DutyDay dd) {
		final List<When> v = WorktimeFinalUtil.getRouteWorktime(dd);
		return v != null ? When.whenListToString(v) : "";
	}
}

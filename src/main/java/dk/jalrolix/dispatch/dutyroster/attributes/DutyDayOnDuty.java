/*
 * Shows an empty cell for duty days the util reports as on duty, and otherwise names the off-duty
 * activity set on the day.
 */
package dk.jalrolix.dispatch.dutyroster.attributes;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class DutyDayOnDuty extends AbstractResourceAttribute<DutyDay> {

	public final static String DEFAULT_ID = "onDuty";
	
	private ResourceProvider<ActivityType> service;
	private WorktimeAgreedUtil util;
	
	
	public DutyDayOnDuty(ResourceProvider<ActivityType> service, ResourceProvider<Employee> employeeService) {
		super(DEFAULT_ID);
		this.service = service;
		this.util = new WorktimeAgreedUtil(employeeService, null);
	}

	@Override
	public Object getAttribute(DutyDay dd) {
		// A null day shows "?".
		if (dd == null) return "?";
		final boolean onDuty = util.onDuty(dd);
		if (onDuty) {
			return "";
		} else {
			String fixedActivity = dd.getProperty("onDuty");
			String prefix = "";
			// When only the default applies, an asterisk is appended to the name to mark it as not
			// explicitly set.
			if (fixedActivity == null) {
				fixedActivity = dd.getProperty("onDutyDefault");
				prefix = "*";
			}
			if (fixedActivity != null && service != null) {
				// The property holds an activity type id, and an id the service cannot resolve is
				// shown as the id itself. Without a service or any value, the cell stays empty.
				final ActivityType actitity = service.getResource(fixedActivity);
				return (actitity != null ? actitity.getName() : fixedActivity) + prefix;
			}			
		}
		return "";
	}
}

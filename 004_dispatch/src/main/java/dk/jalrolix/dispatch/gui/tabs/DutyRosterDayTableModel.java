/*
 * Lists the activity logs of a single day. applyFilter stores the date and starts an asynchronous
 * fetch of that day's logs; no fetch runs while the date is null. acceptResource keeps only logs
 * dated that day whose source resolves to an active employee, and then defers to the base check.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;
import java.util.List;

public class DutyRosterDayTableModel extends ResourceTableModel<ActivityLog> {
	private LocalDate date;

	public DutyRosterDayTableModel(ServiceManager serviceManager) {
		super(serviceManager, ActivityLog.class, null);
	}

	@Override
	protected boolean acceptResource(ActivityLog dar) {
		if (date == null || !date.equals(dar.getDate())) {
			return false;
		}

		if (serviceManager.getEmployeeService().getResource(dar.getSourceId()) == null)
			return false;

		// A log whose employee exists but is inactive is dropped even when its date matches.
		if (!((Employee) serviceManager.getEmployeeService().getResource(dar.getSourceId())).isActive())
			return false;

		return super.acceptResource(dar);
	}

	public void applyFilter(LocalDate date) {
		this.date = date;
		fetchResourcesAsync();
	}

	@Override
	protected boolean fetchResourcesCondition() {
		return date != null;
	}

	@Override
	protected List<ActivityLog> fetchResources() {
		return serviceManager.getActivityService().getResourcesByDate(date, date);
	}
}

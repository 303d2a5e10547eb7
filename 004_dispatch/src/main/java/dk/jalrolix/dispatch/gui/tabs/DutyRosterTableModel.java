package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;
import java.util.List;

/**
 * Table model for the duty roster tab. This table model is special in the way
 * that selection of employee and date range is necessary for showing anything
 * in the duty roster tab.
 *
 */
public class DutyRosterTableModel extends ResourceTableModel<ActivityLog> {
	private LocalDate from;
	private LocalDate to;
	private String employeeId;

	public DutyRosterTableModel(ServiceManager serviceManager) {
		this(serviceManager, null);
	}

	public DutyRosterTableModel(ServiceManager serviceManager, String reportId) {
		super(serviceManager, ActivityLog.class, reportId);
	}

	@Override
	protected boolean acceptResource(ActivityLog dar) {
		// A row passes only for the chosen employee and a date inside the range, with both ends
		// inclusive.
		if (employeeId == null || !employeeId.equals(dar.getSourceId())) {
			return false;
		}
		if (from == null || from.isAfter(dar.getDate())) {
			return false;
		}

		if (to == null || to.isBefore(dar.getDate())) {
			return false;
		}

		return super.acceptResource(dar);
	}

	public void applyFilter(LocalDate from, LocalDate to) {
		// If either bound is missing, the previous range is kept and no fetch is made.
		if (from == null || to == null) {
			return;
		}
		// For the cap below, a start of 1 March with an end of 31 May stores 30 April as the end.
		this.from = from;
		// Caps the range at 60 days to limit the number of fetched resources.
		this.to = from.plusDays(60).isBefore(to) ? from.plusDays(60) : to;
		fetchResourcesAsync();
	}

	@Override
	protected boolean fetchResourcesCondition() {
		// All three values must be set, so dates alone never trigger a fetch.
		return to != null && from != null && employeeId != null;
	}

	@Override
	protected List<ActivityLog> fetchResources() {
		return serviceManager.getActivityService().getResourcesBySource(Employee.class, employeeId, from, to);
	}

	public void setEmployee(Employee employee, LocalDate from, LocalDate to) {
		// The list is emptied first, so a missing employee or date leaves the table empty.
		clearResourceList();
		if (employee == null || from == null || to == null) {
			return;
		}

		this.employeeId = employee.getId();
		applyFilter(from, to);
	}
}

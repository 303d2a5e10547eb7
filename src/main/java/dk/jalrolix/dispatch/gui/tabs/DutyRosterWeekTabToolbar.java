/*
 * Toolbar for a multi-day roster whose rows are employees. Choosing a start date asks
 * DutyRosterWeekTableModel for a window of showDays consecutive days, and ActivityLog cells are
 * drawn by an on-duty renderer that uses worktime and day-interval helpers.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.tabs.cellrenderers.CellRendererActivityLogOnDuty;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceProvider;

import java.time.LocalDate;
import java.util.List;

public class DutyRosterWeekTabToolbar extends ResourceByDateTableToolbar<Employee> {
	private DutyRosterWeekTableModel myModel;
	/**
	 * The constructor always overwrites this default with its showDays argument.
	 */
	private int showDays = 7;

	public DutyRosterWeekTabToolbar(ResourceTable<Employee> table, DutyRosterWeekTableModel model,
			ServiceManager serviceManager, int showDays) {
		super(table, model, serviceManager);
		this.myModel = model;
		this.showDays = showDays;
		WorktimeAgreedUtil workTimeAgreedUtil = new WorktimeAgreedUtil((ResourceProvider) serviceManager.getEmployeeService(),
				serviceManager.getActivityService());
		table.setDefaultRenderer(ActivityLog.class,
				new CellRendererActivityLogOnDuty(serviceManager.getActivityTypeService(), workTimeAgreedUtil,
						serviceManager.getDayTimeIntervalUtil()));

		// Offers a screenshot button instead of the report and export controls.
		setComponentList(List.of(
				dateSelectorLabel,
				dateSelector,
				filterLabel,
				filterText,
				screenshotButton));

	}

	@Override
	protected LocalDate getDefaultDate() {
		return LocalDate.now().withDayOfMonth(1);
	}

	@Override
	protected void dateChanged(LocalDate d) {
		// The end date is inclusive: with showDays 7 and start d, the range is d to d+6.
		myModel.applyFilter(d, d.plusDays(showDays - 1));
	}

}

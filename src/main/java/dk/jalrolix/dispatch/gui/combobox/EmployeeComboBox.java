package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.DutyRosterUtil;
import dk.jalrolix.dispatch.activity.WorktimeFinalUtil;
import dk.jalrolix.dispatch.activity.attributes.ActivityLogAssignedRoute;
import dk.jalrolix.dispatch.dutyroster.DutyDayFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.attributes.EmployeeName;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.module.ModuleUtil;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

/**
 * Combobox for employees
 *
 *
 */
public class EmployeeComboBox extends ResourceComboBox<Employee> {
	private WorktimeFinalUtil util;
	// Date (not null) if contextual ie. only get employees
	// for a given day
	private LocalDate dutyDate;
	private ActivityLogService activityService;
	private ModuleUtil moduleUtil;
	private DutyRosterUtil dutyRosterUtil;
	private ServiceManager serviceManager;

	/**
	 * Extra text per employee id. A present key means the text has been computed. Only done()
	 * writes it, on the event dispatch thread.
	 */
	private Map<String, String> additionalInfo = new HashMap<>();
	private final String OFF_DUTY;
	/**
	 *
	 * @param sm
	 *            Service manager
	 * @param addHandler
	 *            True, if the combo should add a default change handler.
	 */
	public EmployeeComboBox(ServiceManager sm, boolean addHandler) {
		super(sm, new EmployeeName(), sm.getEmployeeService(), addHandler);
		serviceManager = sm;
		this.activityService = sm.getActivityService();
		util = new WorktimeFinalUtil(sm.getContractService(), sm.getEmployeeService(), sm.getActivityService());
		moduleUtil = new ModuleUtil(sm.getModuleService(), sm.getPropertyService());
		dutyRosterUtil = serviceManager.getDutyRosterUtil();
		// The off-duty marker is shown in square brackets.
		OFF_DUTY = "[" + GuiConstants.offDuty() + "]";
	}

	/**
	 * Only accept employees that are active
	 */
	@Override
	protected boolean acceptResource(Employee r) {
		return r.isActive() && super.acceptResource(r);
	}

	/**
	 * Get the workhour information and any assigned route for an employee on
	 * the duty date
	 */
	protected String asyncGetAddtionalInformation(Employee e) {
		// May be null when the employee has no activity log on the duty date.
		ActivityLog ap = activityService.getActivityLogBySourceId(Employee.class, e.getId(), dutyDate);
		String s;
		if (util.onDuty(e, dutyDate)) {
			String worktime = "";
			// The employee should work this day

			if (ap != null) {
				// There is a activity log for this period
				SortedSet<ActiveResourceInactivePeriod> periods = ActiveResourceUtil.getInactivePeriods(ap);

				ArrayList<String> hours = new ArrayList<>();
				// Without inactive periods, the final worktime is used. Otherwise the times are
				// grouped by resource group.
				if (periods.isEmpty()) {
					// Get the final worktime for the employee
					List<When> whens = util.getFinalWorktime(ap);
					if (whens != null) {
						whens.forEach((w) -> hours.add(w.toString()));
					}
				} else {
					Map<String, List<When>> whens = dutyRosterUtil.getWhensByResourceGroup(periods, dutyDate);
					if (!whens.isEmpty()) {
						dutyRosterUtil.getSortedWhensWithResourceGroupName(whens).forEach((w) -> hours.add(w));
					}
				}
				// An on-duty employee with no hours is still shown as off duty.
				worktime = !hours.isEmpty() ? "" + String.join(", ", hours) :  OFF_DUTY;
			} else {
				// No activity log for this day, use the agreed worktime
				List<When> whenHours = util.getAgreedWorktime(e, dutyDate);
				// "" + list gives the list's toString text, in square brackets.
				worktime = whenHours != null ? "" + whenHours : OFF_DUTY;
			}

			s = worktime;
		} else {
			s = OFF_DUTY;
		}
		// Add route information, if any
		if (ap != null) {
			// The assigned-route attribute reads the employee's duty day, which is the log's day.
			String route = (String) new ActivityLogAssignedRoute(serviceManager.getRouteService(), serviceManager.getActivityService())
					.getAttribute(DutyDayFactory.createDutyDay(ap.getId(), ap.getSourceId(), ap.getDate(), ap.getProperties(), ap.getVersion()));
			if (route != null && !route.isEmpty()) {
				s += " (er sat på " + route + ")";
			}
		}
		return s;
	}

	protected boolean showAdditionalInformation() {
		// Extra text needs both the duty roster module and a duty date.
		return moduleUtil.isModuleActivated("dk.jalrolix.dispatch.dutyroster") && dutyDate != null;
	}

	@Override
	public String getResourceAsString(Employee e) {

		String s = EmployeeFactory.getNameWithLogin(e);
		if (showAdditionalInformation()) {
			String add = additionalInfo.get(e.getId());
			if (add != null) {
				s += " " + add;
			} else if (!additionalInfo.containsKey(e.getId())) {
				// Not calculated yet
				TableModelWorker worker = new TableModelWorker(e);
				worker.execute();
				s += " (loading)                                                                                   ";
			}
		}

		return s;
	}

	/**
	 * A date (not null) if contextual ie. only get employees for a given day
	 *
	 * @param date
	 *            The duty date
	 */
	public void setDutyDate(LocalDate date) {
		this.dutyDate = date;
		additionalInfo.clear();
	}

	/**
	 * Class responsible for fetching the addtional worktime info in a thread
	 * and storing it in the cache when ready
	 *
	 *
	 */
	protected class TableModelWorker extends SwingWorker<String, String> {
		private Employee employee;

		public TableModelWorker(Employee employee) {
			this.employee = employee;
		}

		@Override
		/**
		 * Populate the renderer cache in a swing worker thread so dutyDate
		 * calculations do not lock all threads while we are untangling the days
		 * of the week
		 */
		protected String doInBackground() throws Exception {
			// Runs off the event dispatch thread and reads dutyDate as it is at execution time.
			return asyncGetAddtionalInformation(employee);
		}

		@Override
		protected void done() {
			String result = null;
			try {
				result = get();
			} catch (InterruptedException | ExecutionException e) {
				// Failures are cached as "(error)", so that employee is not fetched again.
				log.log(Level.WARNING, "Exception when getting result in SwingWorker done()" + e);
				result = "(error)";
			}

			// Nothing is repainted here. The new text appears on the next render.
			additionalInfo.put(employee.getId(), result);
		}
	}

}

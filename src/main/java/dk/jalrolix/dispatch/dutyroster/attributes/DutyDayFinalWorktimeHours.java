/*
 * Shows the total of a duty day's final worktime as decimal hours with two places, using a
 * WorktimeFinalUtil to resolve the intervals.
 */
package dk.jalrolix.dispatch.dutyroster.attributes;

import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.dutyroster.WorktimeFinalUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.When;

import java.util.List;
import java.util.Locale;

public class DutyDayFinalWorktimeHours extends AbstractResourceAttribute<DutyDay> {
	
	public final static String DEFAULT_ID = "finalWorktimeHours";
	
	private WorktimeFinalUtil util;
	/**
	 * Sets the decimal separator; it is fixed to the JVM default locale when the attribute is
	 * created.
	 */
	private Locale locale = Locale.getDefault();
	
	public DutyDayFinalWorktimeHours(ResourceProvider<Contract> contractService,
			ResourceProvider<Employee> employeeService,
			DutyRosterService dutyRosterService) {
		super(DEFAULT_ID);
		this.util = new WorktimeFinalUtil(contractService, employeeService, dutyRosterService);
	}

	@Override
	public Object getAttribute(DutyDay dd) {
		final List<When> v = util.getFinalWorktime(dd);
		// The division by 60 treats the total as minutes, so 450 shows as 7.50. No final worktime
		// shows as an empty string, while a zero total shows as 0.00.
		return v != null ? String.format(locale, "%.2f", ((float) When.getTotalDuration(v)) / 60.0f) : "";
	}

}

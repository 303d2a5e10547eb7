/*
 * Shows the final worktime of a duty day as an interval string. Resolving it is left to a
 * WorktimeFinalUtil built from the contract, employee and duty roster services.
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

public class DutyDayFinalWorktime extends AbstractResourceAttribute<DutyDay> {
	
	public final static String DEFAULT_ID = "finalWorktime";
	
	private WorktimeFinalUtil util;
	
	public DutyDayFinalWorktime(ResourceProvider<Contract> contractService,
			ResourceProvider<Employee> employeeService,
			DutyRosterService dutyRosterService) {
		super(DEFAULT_ID);
		this.util = new WorktimeFinalUtil(contractService, employeeService, dutyRosterService);
	}

	@Override
	public Object getAttribute(DutyDay dd) {
		// A null result, meaning no final worktime could be resolved, is shown as an empty string.
		final List<When> v = util.getFinalWorktime(dd);
		return v != null ? When.whenListToString(v) : "";
	}

}

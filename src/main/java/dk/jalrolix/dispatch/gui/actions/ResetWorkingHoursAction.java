/*
 * Clears an employee's weekly work schedule by storing the JSON form of an empty schedule under
 * the "workSchedule" property. It works on one employee, or on each eligible employee in a
 * selection. Eligibility depends only on the logged-in user having the "config" profile, so the
 * answer is the same for every employee.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.HoursSchedule;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

/**
 * Resets working hours for an employee
 */
public class ResetWorkingHoursAction extends AbstractAction<Employee> {

	public static final String ID = "resetWorkingHours";
	
	public ResetWorkingHoursAction(ServiceManager sm) {
		super(ID, sm);
		// Allows the action on a multi-selection, which the list overload handles.
		setMultiResourceActionAllowed(true);
	}

	@Override
	public void performAction(Employee r, JComponent component, LocalDate day) {
		// The version modifier comes from the employee being changed and is passed along with the
		// write.
		VersionModifier versionModifier = getVersionModifier(r);
		// Just erase the WorkSchedule ...
		sm.getEmployeeService().setResourceProperty(r.getId(), "workSchedule",
				HoursJSONConverter.weekHoursToJSON(HoursSchedule.getEmptyWorkSchedule()).toString(), versionModifier);
	}

	@Override
	public void performAction(List<Employee> list, JComponent component, LocalDate day) {
		// Just reset each employee individually
		list.stream().filter(r -> isEligible(r, day)).forEach(r -> {
			VersionModifier versionModifier = getVersionModifier(r);
			sm.getEmployeeService().setResourceProperty(r.getId(), "workSchedule",
					HoursJSONConverter.weekHoursToJSON(HoursSchedule.getEmptyWorkSchedule()).toString(), versionModifier);
		});
	}

	@Override
	public boolean isEligible(Employee r, LocalDate day) {
		// Must have config as profile
		return sm.hasUserProfile(Arrays.asList(new String[] { "config" }));
	}

}

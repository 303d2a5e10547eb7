/*
 * Exports the employees assigned to the selected day routes through the employee factory's
 * "phonelist" report. It reuses DayRouteExportCustomerPhoneListAction.exportResources for the save
 * dialog and file writing. The single-header performAction delegates to the list variant.
 * isEligible offers the action only when that employee report exists.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceReport;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

public class DayRouteExportEmployeePhoneListAction extends AbstractAction<DayRouteHeader> {

	public final static String ID = "dayRouteExportEmployeePhoneListAction";
	private final static String REPORT_ID = "phonelist";

	public DayRouteExportEmployeePhoneListAction(ServiceManager sm) {
		super(ID, sm);
		setMultiResourceActionAllowed(true);
	}

	@Override
	public void performAction(DayRouteHeader resource, JComponent component, LocalDate day) {
		performAction(List.of(resource), component, day);
	}

	@Override
	public boolean isEligible(DayRouteHeader r, LocalDate day) {
		return sm.getFactory(Employee.class).getReport(REPORT_ID) != null;
	}

	@Override
	public void performAction(List<DayRouteHeader> resources, JComponent component, LocalDate day) {
		
		// Keying by "name@id" turns an employee assigned to three selected routes into a single
		// row and orders the rows by name.
		Map<String, Employee> employees = new TreeMap<String, Employee>(); // To avoid duplicates
		
		for (DayRouteHeader header : resources) {
			Employee e = header.getAssignedEmployee();
			// Headers with no assigned employee add nothing.
			if (e != null) {
				employees.put(EmployeeFactory.getName(e) + "@" + e.getId(), e);
			}
		}
		
		ResourceReport<Employee> report = sm.getFactory(Employee.class).getReport(REPORT_ID);
		DayRouteExportCustomerPhoneListAction.exportResources(new LinkedList<>(employees.values()), report, sm);
		
	}
	
}

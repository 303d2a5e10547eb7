/*
 * Shows the version history of one employee in a dialog titled with the name-and-login text that
 * EmployeeFactory builds.
 */
package dk.jalrolix.dispatch.gui.history;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class EmployeeHistoryPanel extends ResourceHistoryPanel<Employee> {
	public EmployeeHistoryPanel(ServiceManager serviceManager) {
		super(serviceManager, new ResourceHistoryTable<>(serviceManager, Employee.class));
	}

	@Override
	protected String getTitle(Employee r) {
		return EmployeeFactory.getNameWithLogin(r);
	}

	public static void showPanel(ServiceManager sm, Employee resource) {
		// Each call builds a fresh panel, so every dialog owns its own table and model.
		showHistoryDialog(new EmployeeHistoryPanel(sm), resource);
    }
}

/*
 * A table model for employees that only binds the generic resource model to Employee.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class EmployeeTableModel extends ResourceTableModel<Employee> {

	public EmployeeTableModel(ServiceManager serviceManager) {
		super(serviceManager, Employee.class, null);
	}

}

/*
 * Makes the visit-by-source toolbar work with employees. It supplies an employee combo box as the
 * source selector and the employee title to the base VisitBySourceTableToolbar.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.combobox.EmployeeComboBox;
import dk.jalrolix.dispatch.gui.combobox.ResourceComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.servicevisit.VisitBySourceTableModel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class VisitByEmployeeTableToolbar extends
		VisitBySourceTableToolbar<Employee> {
	
	public VisitByEmployeeTableToolbar(ResourceTable<ServiceVisit> table,
			VisitBySourceTableModel<Employee> visitTableModel,
			ServiceManager serviceManager) {
		super(table, visitTableModel, serviceManager);
	}
	
	@Override
	protected ResourceComboBox<Employee> getComboBox(
			ServiceManager serviceManager) {
		// A new combo box is made on each call, with the service manager and the flag true passed
		// to it.
		return new EmployeeComboBox(serviceManager, true);
	}
	
	@Override
	protected String getTitle() {
		return GuiConstants.employee();
	}

}

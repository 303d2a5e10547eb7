/*
 * Specializes the generic person day panel for employees. The constructor forwards every argument
 * unchanged to PersonDayPanel and adds Employee.class. Visits are titled by customer name rather
 * than by description.
 */
package dk.jalrolix.dispatch.gui.dayroute.panel;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.ControlPanel;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitDisplayMode;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitTitleMode;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class EmployeeDayPanel extends PersonDayPanel<Employee> {

	/**
	 * Matches the Employee.class passed to the superclass constructor, so both ways of naming the
	 * person type agree and must be changed together.
	 */
	@Override
	protected Class<Employee> getPersonClass() {
		return Employee.class;
	}

	public EmployeeDayPanel(Employee employee,	ServiceManager serviceManager, VisitDisplayMode visitDisplayMode,
			WorkMode workMode, ControlPanel.ControlPanelMode mode, String group) {
		super(employee, serviceManager, visitDisplayMode, workMode, mode, Employee.class, group);
	}
	
	
	@Override
	public VisitTitleMode getVisitTitleMode() { return VisitTitleMode.CustomerName; }
	

}

/*
 * Action that shows the history panel for an employee.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.history.EmployeeHistoryPanel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ShowEmployeeHistoryAction extends AbstractAction<Employee> {
    public static final String ID = "showEmployeeHistoryAction";

    public ShowEmployeeHistoryAction(ServiceManager sm) {
        super(ID, sm);
    }

    /**
     * Delegates entirely to EmployeeHistoryPanel.showPanel; component and day are ignored.
     */
    @Override
    public void performAction(Employee resource, JComponent component, LocalDate day) {
        EmployeeHistoryPanel.showPanel(sm, resource);
    }
}

/*
 * Action that opens the employee dialog for the employee assigned to a day route header.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.dialogs.EmployeeDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ShowEmployeeAction extends AbstractAction<DayRouteHeader> {
    public static final String ID = "showEmployeeAction";

    public ShowEmployeeAction(ServiceManager sm) {
        super(ID, sm);
    }

    @Override
    public void performAction(DayRouteHeader h, JComponent component, LocalDate day) {
        new EmployeeDialog(component, sm, h.getAssignedEmployee());
    }

    /**
     * Offered only when an employee is assigned. When performAction is gated by this check, it
     * does not hand the dialog a null employee.
     */
    @Override
    public boolean isEligible(DayRouteHeader h, LocalDate day) {
        return h.getAssignedEmployee() != null;
    }
}

/*
 * Action that shows the history panel for a customer.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.history.CustomerHistoryPanel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ShowCustomerHistoryAction extends AbstractAction<Customer> {
    public static final String ID = "showCustomerHistoryAction";

    public ShowCustomerHistoryAction(ServiceManager sm) {
        super(ID, sm);
    }

    /**
     * Delegates entirely to CustomerHistoryPanel.showPanel; the component and day arguments are
     * not used.
     */
    @Override
    public void performAction(Customer resource, JComponent component, LocalDate day) {
        CustomerHistoryPanel.showPanel(sm, resource);
    }
}

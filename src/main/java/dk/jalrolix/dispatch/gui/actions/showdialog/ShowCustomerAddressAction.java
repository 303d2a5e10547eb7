/*
 * Action that opens the customer address dialog for a customer, seeded with a GPS address from
 * GuiConstants.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.dialogs.CustomerAddressDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;
import javax.swing.JDialog;

public class ShowCustomerAddressAction extends AbstractAction<Customer> {
    public static final String ID = "showCustomerAddressAction";

    public ShowCustomerAddressAction(ServiceManager sm) {
        super(ID, sm);
    }

    @Override
    public void performAction(Customer c, JComponent component, LocalDate day) {
        // The GPS address is looked up before the dialog is built, then passed to its constructor.
        String gpsAddress = GuiConstants.findGPSAddress();
        JDialog dialog = new CustomerAddressDialog(gpsAddress, c, sm);
        dialog.setVisible(true);
    }

}

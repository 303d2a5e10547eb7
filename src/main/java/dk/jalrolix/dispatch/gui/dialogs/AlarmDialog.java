/*
 * Asks the user to pick a customer from a combo box; choosing one shows that customer's address
 * beneath it. Pressing the action button stores the selection and hides the dialog. Callers read
 * the choice afterwards through getSelectedCustomer, which stays null until the button is pressed.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.combobox.CustomerComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class AlarmDialog extends DataDialog {

    private static final long serialVersionUID = 1L;
    private CustomerComboBox customerCombo;
    private Customer selectedCustomer;

    /**
     * Rebuilds the extra panel with one address label and repacks the dialog. Selections that are
     * not a customer are ignored, leaving any earlier address in place.
     */
    ActionListener customerAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            Object o = customerCombo.getSelectedItem();
            if (o instanceof Customer) {
                Customer c = (Customer) o;
                extraInputPanel.removeAll();
                extraInputPanel.add(new JLabel(c.getAddress()));
                SpringUtilities.makeCompactGrid(extraInputPanel, 1, 1, 6, 6, 6, 6);
                packSizeAndPosition();
                repaint();
            }
        }
    };

    protected void setupGui(ServiceManager serviceManager) {
        // customer combo
        JLabel customerLabel = new JLabel(GuiConstants.customer() + ":");

        customerCombo = new CustomerComboBox(serviceManager, false);
        // Starts with no customer selected. The listener is not yet attached, so this does not
        // trigger the address display.
        customerCombo.setSelectedItem(null);

        inputPanel.add(customerLabel);
        inputPanel.add(customerCombo);
        // One row and two columns (label, combo), with 6-pixel initial offsets and padding.
        SpringUtilities.makeCompactGrid(inputPanel, 1, 2, 6, 6, 6, 6);

        packSizeAndPosition();
    }

    public AlarmDialog(JComponent owner, String title, String actionButtonText, String cancelButtonText, ServiceManager serviceManager) {
        super(owner, title, actionButtonText, cancelButtonText);
        actionButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                createAction();
            }
        });
        setupGui(serviceManager);
        // Attached only after setupGui, because customerCombo is created there and is null before
        // it.
        customerCombo.addActionListener(customerAction);
        setVisible(true);
    }

    public Customer getSelectedCustomer() {
        return selectedCustomer;
    }

    @Override
    protected boolean createAction() {
        selectedCustomer = (Customer) customerCombo.getSelectedItem();
        setVisible(false);
        return true;
    }


}

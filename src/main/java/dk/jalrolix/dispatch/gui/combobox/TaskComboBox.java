/*
 * A CustomerComboBox whose type filter is set to Customer.Type.Internal during construction.
 */
package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

/**
 * A combo box for selecting a task

 */
public class TaskComboBox extends CustomerComboBox {

    public TaskComboBox(ServiceManager sm, boolean addHandler) {
        super(sm, addHandler);
        setTypeFilter(Customer.Type.Internal);

}
   
 }

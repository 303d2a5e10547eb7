/*
 * Lets a user edit a customer's "allowedEmployees" property in a modal OK/Cancel dialog that holds
 * a multi-resource editor built on an employee combo box. performAction loads the property's
 * current value into the editor and, on OK, writes the edited value back through the resource
 * service for the customer's class. isEligible limits the action to customers of type External.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.attributes.AttributeMultipleResources;
import dk.jalrolix.dispatch.gui.combobox.EmployeeComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class CustomerAllowedEmployeesAction extends AbstractAction<Customer>{

	public final static String ID = "customerAllowedEmployees";
	
	public CustomerAllowedEmployeesAction(ServiceManager sm) {
		super(ID, sm);
	}

	@Override
	public void performAction(Customer r, JComponent component, LocalDate day) {
		String propertyId = "allowedEmployees";
		@SuppressWarnings("unchecked")
		AttributeMultipleResources<Employee> m = 
				new AttributeMultipleResources<Employee>(component, new EmployeeComboBox(sm, false), "Customer", propertyId);
		m.setValue(r.getProperty(propertyId));
		int respons = JOptionPane.showConfirmDialog(null, m, GuiConstants.customerAllowedEmployees(), JOptionPane.OK_CANCEL_OPTION);
		// showConfirmDialog returns 0, which is JOptionPane.OK_OPTION, only for OK. Cancel or
		// closing the dialog leaves the stored property unchanged.
		if (respons==0){
			VersionModifier versionModifier = getVersionModifier(r);
			ServiceManager.getResourceService(r.getClass(), sm).setResourceProperty(r.getId(), propertyId, m.getValue(), versionModifier);
		}
	}

	@Override
	public boolean isEligible(Customer r, LocalDate day) {
		return r.getType()==Customer.Type.External;
	}
	

}

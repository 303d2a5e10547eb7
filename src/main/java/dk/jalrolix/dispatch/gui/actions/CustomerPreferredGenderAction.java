/*
 * Edits a customer's "preferredGender" property in an OK/Cancel dialog. The dialog holds a combo
 * box that the attribute editor factory builds for the Gender type on Customer resources. The
 * current value is preloaded, and it is saved through the customer's resource service only when OK
 * is pressed. Only External customers are eligible.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.admin.Gender;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.attributes.AttributeCombobox;
import dk.jalrolix.dispatch.gui.attributes.AttributeEditorFactory;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class CustomerPreferredGenderAction extends AbstractAction<Customer>{

	public final static String ID = "customerPreferredGender";
	
	public CustomerPreferredGenderAction(ServiceManager sm) {
		super(ID, sm);
	}

	@Override
	public void performAction(Customer r, JComponent component, LocalDate day) {
		
		String propertyId = "preferredGender";
		// The factory result is cast to AttributeCombobox. If the factory returned another editor
		// type for Gender, this line would throw a ClassCastException.
		AttributeCombobox genderCombo = (AttributeCombobox) AttributeEditorFactory.<Customer>forResourceType(Customer.class).create(Gender.class, "preferredGender");
		genderCombo.setValue(r.getProperty(propertyId));
		int respons = JOptionPane.showConfirmDialog(null, genderCombo, GuiConstants.customerPreferredGender(), JOptionPane.OK_CANCEL_OPTION);
		// 0 is JOptionPane.OK_OPTION; any other answer discards the selection.
		if (respons==0){
			VersionModifier versionModifier = getVersionModifier(r);
			ServiceManager.getResourceService(r.getClass(), sm).setResourceProperty(r.getId(), propertyId, genderCombo.getValue(), versionModifier);
		}
	}

	@Override
	public boolean isEligible(Customer r, LocalDate day) {
		return r.getType()==Customer.Type.External;
	}
	

}

/*
 * Edits or creates a role from a name field plus the inherited property fields. setupGui wires a
 * qualification reference editor under the "qualifications" key. saveAction and createAction read
 * the name and the properties and pass them to the role service, with a modifier built from the
 * loaded role's version when saving and one with no base version when creating.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.gui.attributes.AttributeMultipleResourceReferences;
import dk.jalrolix.dispatch.gui.attributes.AttributeQualificationReferences;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.combobox.QualificationComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;

import javax.swing.JComponent;

public class RoleDialog extends ResourceDialog<Role> {

	/**
	 * Holds the role name, which reaches the role service as its own argument, apart from the
	 * property map.
	 */
	private AttributeTextField nameField = new AttributeTextField();
	
	public RoleDialog(JComponent owner, ServiceManager serviceManager) {
		this(owner, serviceManager, null);
	}
	
	public RoleDialog(JComponent owner, ServiceManager serviceManager, Role r) {
		super(owner, Role.class, GuiConstants.roles(), serviceManager, r);
		
		setupGui();
		setVisible(true);
	}
	
	protected void setupGui() {
		addAttributeInputField("resourcegroup", resourceGroupCombo);
		
		// The attribute set id comes from the inherited factory; "qualifications" is the type
		// string handed to the editor and matches the handler key below.
		AttributeMultipleResourceReferences<Qualification> m = 	new  AttributeQualificationReferences(serviceManager, this, new QualificationComboBox(serviceManager,false), factory.getAttributeSetId(), "qualifications");

		setPropertyHandler(
				/* key */		"qualifications",
				m);
		addAttributeInputField("roleName", nameField);
		addPropertyFields();
	}

	@Override
	protected boolean saveAction() {
		String name = nameField.getText();
		Map<String, String> prop = getProperties();
		
		VersionModifier versionModifier = serviceManager.getVersionModifier(resource.getVersion());
		// The existing id from resource.getId() is reused, so the call targets the loaded role.
		serviceManager.getRoleService().setRole(resource.getId(), name, prop, versionModifier);

		return true;
	}

	@Override
	protected boolean createAction() {
		String name = nameField.getText();
		Map<String, String> prop = getProperties();

		VersionModifier versionModifier = serviceManager.getVersionModifier();
		// createRole receives no id, unlike setRole in saveAction.
		serviceManager.getRoleService().createRole(name, prop, versionModifier);

		return true;
	}
}

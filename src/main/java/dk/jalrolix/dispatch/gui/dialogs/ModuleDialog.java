/*
 * Builds a dialog that edits a module's name and generic properties. The constructor builds the
 * fields before showing the dialog, and saving rebuilds the module from its stored id, the typed
 * name and the property values, then stores it through the module service.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.module.Module;
import dk.jalrolix.dispatch.module.ModuleFactory;
import dk.jalrolix.dispatch.module.attributes.ModuleName;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;

import javax.swing.JComponent;

/**
 * Edits the name and properties of an existing Module. The dialog uses the roles title.
 */
public class ModuleDialog extends ResourceDialog<Module> {
	private AttributeTextField nameField = new AttributeTextField();
	
	
	public ModuleDialog(JComponent owner, ServiceManager serviceManager){
		// Passes no module, so the dialog opens without a resource to edit.
		this(owner, serviceManager, null);
	}
	
	public ModuleDialog(JComponent owner, ServiceManager serviceManager, Module m){
		super(owner, Module.class, GuiConstants.roles(), serviceManager, m);
		// The fields must exist before setVisible(true) shows the dialog.
		setupGui();
		setVisible(true);	  
	}

	protected void setupGui(){
		addAttributeInputField(ModuleName.DEFAULT_ID, nameField);
		addPropertyFields();
	}
	
	protected boolean saveAction(){
		String name = this.nameField.getText();
		Map<String,String> prop = getProperties();
		// The modifier is derived from the loaded module's version.
		VersionModifier versionModifier = serviceManager.getVersionModifier(this.resource.getVersion());
		// The stored id is reused, so the existing module is replaced rather than a new one added.
		serviceManager.getModuleService().setResource(ModuleFactory.createModule(this.resource.getId(),name,prop), versionModifier);
		return true;
	}

	/**
	 * Always reports failure, so no module is ever created through this dialog.
	 */
	protected boolean createAction(){
		return false;
	}
}

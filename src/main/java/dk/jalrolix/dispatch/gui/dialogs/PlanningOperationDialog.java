/*
 * Edits or creates a planning operation, made of a name, a resource group, a list of planning
 * profiles, a method choice and four boolean flags. setupGui registers a handler for each property
 * and then adds the property fields. Saving keeps the operation's id and uses a modifier based on
 * its loaded version. Creating uses a random UUID and a fresh modifier. In both cases
 * PlanningOperationUtil builds the object from the name and the property map.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.gui.attributes.AttributeCheckbox;
import dk.jalrolix.dispatch.gui.attributes.AttributeCombobox;
import dk.jalrolix.dispatch.gui.attributes.AttributeMultipleResourceReferences;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.combobox.PlanningProfileComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;
import dk.jalrolix.dispatch.planning.PlanningOperationUtil;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;
import java.util.UUID;

import javax.swing.JComponent;

public class PlanningOperationDialog extends ResourceDialog<PlanningOperation> {
	/**
	 * The pattern .+ matches only text with at least one character and no line break.
	 */
	private AttributeTextField nameField = new AttributeTextField(".+");
	
	public PlanningOperationDialog(JComponent owner, ServiceManager serviceManager){
		this(owner, serviceManager, null);
	}
	
	public PlanningOperationDialog(JComponent owner, ServiceManager serviceManager, PlanningOperation q){
		super(owner, PlanningOperation.class, GuiConstants.planningOperation(), serviceManager, q);
		setupGui();
		setVisible(true);	  
	}
	
	@SuppressWarnings("unchecked")
	protected void setupGui(){
		// The resource group combo box is asked to include the path to the root, which it does
		// before its field is added.
		resourceGroupCombo.includePathToRoot(true);
		addAttributeInputField("resourcegroup",resourceGroupCombo);
		addAttributeInputField("name", nameField);

		// Profiles are held as a list of references under the "profiles" key and the form's
		// attribute set id.
		AttributeMultipleResourceReferences<PlanningProfile> planningProfileCombobox = new AttributeMultipleResourceReferences<PlanningProfile>(
				serviceManager, this, new PlanningProfileComboBox(serviceManager),factory.getAttributeSetId(),"profiles");
		setPropertyHandler("profiles", planningProfileCombobox);
		
		// The method choices are every PlanningOperationMethod value, in declaration order.
		setPropertyHandler("method", new AttributeCombobox(PlanningOperationMethod.values()));
		// Each flag gets its own checkbox handler under its property key.
		setPropertyHandler("singleroute", new AttributeCheckbox());
        setPropertyHandler("planCompleted", new AttributeCheckbox());
        setPropertyHandler("skipInitialCheck", new AttributeCheckbox());
        setPropertyHandler("compactVisits", new AttributeCheckbox());

		addPropertyFields();
	}
	
	protected boolean saveAction(){
		String name = this.nameField.getText();
		Map<String,String> prop = getProperties();
		VersionModifier versionModifier = serviceManager.getVersionModifier(this.resource.getVersion());
		// The name is read from the field, not from the property map, and is passed separately to
		// the builder.
		serviceManager.getPlanningOperationService().setResource(PlanningOperationUtil.createPlanningOperation(this.resource.getId(),name,prop), versionModifier);
		return true;
	}

	protected boolean createAction(){
		String name = this.nameField.getText();
		Map<String,String> prop = getProperties();
		VersionModifier versionModifier = serviceManager.getVersionModifier();
		// Each create call generates a new id, so creating twice stores two operations.
		String id = UUID.randomUUID().toString();
		this.serviceManager.getPlanningOperationService().setResource(PlanningOperationUtil.createPlanningOperation(id, name, prop),versionModifier);
        return true;
	}


	
}

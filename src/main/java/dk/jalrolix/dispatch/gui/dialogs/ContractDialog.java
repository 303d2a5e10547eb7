/*
 * Creates or edits a contract from a resource group, a name, a worktime model and a list of
 * activity types. The worktime model is picked from the WorktimeModel enum, and the activity types
 * are chosen through a multi-resource selector. On save the contract keeps its id and version; on
 * create it gets a random UUID and a version modifier with no base version. ContractFactory builds
 * the value and the contract service stores it.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.ContractFactory;
import dk.jalrolix.dispatch.contract.WorktimeModel;
import dk.jalrolix.dispatch.gui.attributes.AttributeCombobox;
import dk.jalrolix.dispatch.gui.attributes.AttributeMultipleResources;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.combobox.ActivityTypeComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;
import java.util.UUID;

import javax.swing.JComponent;

public class ContractDialog extends ResourceDialog<Contract> {

	private AttributeTextField nameField = new AttributeTextField();
	/**
	 * Created in setupGui from this dialog, an activity-type combo and the factory's attribute-set
	 * id, and bound to the activitytype property.
	 */
	private AttributeMultipleResources<ActivityType> at;

	public ContractDialog(JComponent owner, ServiceManager serviceManager) {
		this(owner, serviceManager, null);
	}

	public ContractDialog(JComponent owner, ServiceManager serviceManager, Contract q) {
		super(owner, Contract.class, GuiConstants.contract(), serviceManager, q);

		setupGui();

		setVisible(true);

	}

	protected void setupGui() {
		addAttributeInputField("resourcegroup", resourceGroupCombo);
		addAttributeInputField("contractName", nameField);
		// The worktime model and activity types are registered as handlers before
		// addPropertyFields is called.
		setPropertyHandler("worktimeModel", getWorktimeModeCombo());
		at = new AttributeMultipleResources<ActivityType>(this, new ActivityTypeComboBox(serviceManager, false), factory.getAttributeSetId(), "activitytype");
		setPropertyHandler("activitytype", at);
		addPropertyFields();
	}

	/**
	 * Built from all WorktimeModel constants. It is protected, so a subclass can supply a
	 * different combo.
	 */
	protected AttributeCombobox getWorktimeModeCombo() {
		AttributeCombobox worktimeMode = new AttributeCombobox(WorktimeModel.values());
		return worktimeMode;
	}

	@Override
	protected boolean saveAction() {
		String name = nameField.getText();

		Map<String, String> prop = getProperties();
		VersionModifier versionModifier = serviceManager.getVersionModifier(resource.getVersion());
		serviceManager.getContractService().setResource(ContractFactory.createContract(resource.getId(), name, prop, resource.getVersion()),
				versionModifier);
		return true;
	}

	@Override
	protected boolean createAction() {
		String name = nameField.getText();

		Map<String, String> prop = getProperties();
		VersionModifier versionModifier = serviceManager.getVersionModifier();
		String id = UUID.randomUUID().toString();
		// Unlike saveAction, no version is handed to the factory.
		serviceManager.getContractService().setResource(ContractFactory.createContract(id, name, prop), versionModifier);
		return true;
	}

}

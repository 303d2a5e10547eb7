/*
 * Dialog for creating or editing a qualification. setupGui registers the name field, a type
 * combobox and the resource group. Save or create then builds a qualification with
 * QualificationUtil and stores it through the qualification service.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.gui.attributes.AttributeCombobox;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.qualifications.QualificationType;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;
import java.util.UUID;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public class QualificationDialog extends ResourceDialog<Qualification> {
	
	/**
	 * Unlike the planning profile name, this field is created without a pattern.
	 */
	private AttributeTextField nameField = new AttributeTextField();
	
	public QualificationDialog(JComponent owner, ServiceManager serviceManager) {
		this(owner, serviceManager, null);
	}
	
	public QualificationDialog(JComponent owner,
			ServiceManager serviceManager,
			Qualification qualification) {
		super(owner, Qualification.class, GuiConstants.qualification(), serviceManager, qualification);
		// Must run after super(...) so that nameField is already initialised.
		setupGui();
		setVisible(true);
	}


	protected void setupGui() {
		addAttributeInputField("qualificationName", nameField);
		setPropertyHandler("type", getQualificationTypeCombo());
		addAttributeInputField("resourcegroup", resourceGroupCombo);
		
		addPropertyFields();
	}
	
	protected AttributeCombobox getQualificationTypeCombo() {
		// Offers every QualificationType constant, and builds a new combobox on each call.
		return new AttributeCombobox(QualificationType.values());
	}

	@Override
	protected boolean saveAction() {
		String name = nameField.getText();
		Map<String, String> prop = getProperties();
		// Saving keeps the existing id and bases the version modifier on the qualification's
		// current version.
		VersionModifier versionModifier = serviceManager.getVersionModifier(resource.getVersion());
		serviceManager.getQualificationService().
			setResource(QualificationUtil.createQualification(resource.getId(), name, prop),
					versionModifier);
		return true;
	}

	@Override
	protected boolean createAction() {
		String name = nameField.getText();
		Map<String, String> prop = getProperties();
		VersionModifier versionModifier = serviceManager.getVersionModifier();
		// A created qualification is identified by a new random UUID.
		String id = UUID.randomUUID().toString();
		serviceManager.getQualificationService().
			setResource(QualificationUtil.createQualification(id, name, prop),
					versionModifier);
		return true;
	}

}

/*
 * Edits or creates an SLA from a name field and the inherited property fields. Both actions build
 * the SLA with SLAUtil.createSLA and store it through the SLA service. Saving reuses the loaded id
 * and a modifier from the loaded version; creating draws a random UUID.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.sla.SLA;
import dk.jalrolix.dispatch.sla.SLAUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;
import java.util.UUID;

import javax.swing.JComponent;

public class SLADialog extends ResourceDialog<SLA> {

	/**
	 * The name is passed to SLAUtil.createSLA separately from the property map.
	 */
	private AttributeTextField nameField = new AttributeTextField();

	public SLADialog(JComponent owner, ServiceManager serviceManager) {
		this(owner, serviceManager, null);
	}

	public SLADialog(JComponent owner, ServiceManager serviceManager, SLA r) {
		super(owner, SLA.class, GuiConstants.sla(), serviceManager, r);

		setupGui();
		setVisible(true);
	}

	protected void setupGui() {
		// No resource-group field is added here, so the form has only the name and the property
		// fields.
		addAttributeInputField("slaName", nameField);
		addPropertyFields();
	}

	@Override
	protected boolean saveAction() {
		String name = nameField.getText();
		Map<String, String> prop = getProperties();
		VersionModifier versionModifier = serviceManager
				.getVersionModifier(resource.getVersion());
		// The rebuilt SLA carries the null version; the loaded version reaches the service only
		// through the modifier.
		serviceManager.getSLAService().setResource(SLAUtil.createSLA(resource.getId(), name, prop, Version.getNullVersion()),
				versionModifier);
		return true;
	}

	@Override
	protected boolean createAction() {
		String name = nameField.getText();
		Map<String, String> prop = getProperties();

		// The modifier is built from the null version, the same version the new SLA itself
		// carries.
		VersionModifier versionModifier = serviceManager.getVersionModifier(Version.getNullVersion());
		serviceManager.getSLAService().setResource(SLAUtil.createSLA(UUID.randomUUID().toString(), name, prop, Version.getNullVersion()),
				versionModifier);
		return true;
	}
}

/*
 * Edits or creates a debtor through a form of resource group, name, external id and default rate,
 * plus property fields. saveAction and createAction each build one default rate from the cost text
 * and wrap it in a single-item rate list. Saving keeps the resource's id and version, while
 * creating draws a random UUID and starts from the null version.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.debtor.DebtorFactory;
import dk.jalrolix.dispatch.debtor.DebtorRate;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public class DebtorDialog extends ResourceDialog<Debtor>{

	private AttributeTextField nameField = new AttributeTextField();
	private AttributeTextField externalIdField = new AttributeTextField();
	/**
	 * The pattern matches digits with an optional fractional part, e.g. "12.5" or "40" but not
	 * "12." or "-3", which is the text later handed to Double.parseDouble.
	 */
	private AttributeTextField costField = new AttributeTextField("\\d+(\\.\\d+)?");

	public DebtorDialog(JComponent owner,ServiceManager serviceManager) {
		// Delegates with no debtor.
		this(owner,serviceManager,null);
	}

	public DebtorDialog(JComponent owner, ServiceManager serviceManager, Debtor debtor) {
		super(owner,Debtor.class, GuiConstants.debitor(), serviceManager, debtor);
		setupGui();
		setVisible(true);
	}

	protected void setupGui() {
		addAttributeInputField("resourcegroup", this.resourceGroupCombo);
		addAttributeInputField("debtorname", nameField);
		addAttributeInputField("debtorexternalid", externalIdField);
		addAttributeInputField("defaultrate", costField);
		addPropertyFields();
	}

	@Override
	protected boolean saveAction() {
		final String name = nameField.getText();
		final String ext = externalIdField.getText();
		final double cost = Double.parseDouble(costField.getText());
		final DebtorRate defaultRate = DebtorFactory.createDebtorRate("default", "default", cost);
		final List<DebtorRate> rates = new LinkedList<>();
		rates.add(defaultRate);
		final Map<String,String> prop = getProperties();
		// The modifier comes from the loaded version, and the rebuilt debtor keeps the same id and
		// version.
		final VersionModifier versionModifier = serviceManager.getVersionModifier(resource.getVersion());
		final Debtor d = DebtorFactory.createDebtor(resource.getId(), name, ext, defaultRate.getId(), rates, prop, resource.getVersion());	
		serviceManager.getDebtorService().setResource(d, versionModifier);
		return true;
	}

	@Override
	protected boolean createAction() {
		final String name = nameField.getText();
		final String ext = externalIdField.getText();
		final double cost = Double.parseDouble(costField.getText());
		final Map<String,String> prop = getProperties();
		final DebtorRate s = DebtorFactory.createDebtorRate("default", "default", cost);
		final List<DebtorRate> services = new LinkedList<>();
		services.add(s);
		// A new debtor uses the no-argument modifier and the null version, since it has no stored
		// version yet.
		final VersionModifier versionModifier = serviceManager.getVersionModifier();
		final String id = UUID.randomUUID().toString();
		final Debtor d = DebtorFactory.createDebtor(id, name, ext, s.getId(), services, prop, Version.getNullVersion());
		serviceManager.getDebtorService().setResource(d, versionModifier);
		return true;
	}


}

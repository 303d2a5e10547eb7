/*
 * Action that opens a customer's page in the default browser. The address is built from the
 * external web feature's customerUrl and customerUrlPostfix parameters plus an id taken from the
 * customer's curaId property.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.login.DefaultBrowser;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.web.ExternalWebClient;

import java.time.LocalDate;
import java.util.Optional;

import javax.swing.JComponent;

public class ShowCustomerInExternalWeb extends AbstractAction<Customer> {
	public static final String ID = "showCustomerInExteernalWeb";

	private PropertySetValueMonitor<String> url;
	private PropertySetValueMonitor<String> postfix;
	private FeatureConfigurationMonitor feature;

	public ShowCustomerInExternalWeb(ServiceManager sm) {
		super(ID, sm);
		this.feature = ExternalWebClient.getFeatureConfigurationMonitor(sm.getPropertyService());

		url = feature.getStringParameterMonitor("customerUrl", null);
		postfix = feature.getStringParameterMonitor("customerUrlPostfix", "/overview");
	}

	/**
	 * Keeps the text after the first slash. With no slash, indexOf gives -1, so the whole value is
	 * kept: a/123 gives 123, and 123 also gives 123. A missing property gives null.
	 */
	private String getExternalId(Customer c) {
		return Optional.ofNullable(c.getProperty("curaId")).map(externalId -> externalId.substring(externalId.indexOf("/") + 1, externalId.length())).orElse(null);
	}

	@Override
	public boolean isEligible(Customer c, LocalDate day) {
		// If the feature is off, no base URL is set or the customer has no id, the action is
		// hidden.
		return feature.isEnabled() && url.get() != null && getExternalId(c) != null;
	}

	@Override
	public void performAction(Customer c, JComponent component, LocalDate day) {
		// The address is base + id + postfix: base B, id 123 and the default postfix give
		// B123/overview, with no separator inserted.
		new DefaultBrowser().browse(url.get() + getExternalId(c) + postfix.get());
	}

}

/*
 * Keeps a static map from resource type to a provider that a variant registers through
 * setResourceDialogProvider. getServiceAgreementDialog looks up the provider under
 * ServiceAgreement.class and delegates to it, or builds the standard ServiceAgreementDialog when
 * none is registered. A provider only takes effect for dialogs requested after it is registered.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Opens the dialogs of resources whose dialog a variant of the smartboard may replace, e.g. the
 * Sympa variant's service agreement dialog.
 */
public class ResourceDialogFactory {

	/**
	 * Supplies the dialog of a resource type in place of the standard one.
	 */
	public interface ResourceDialogProvider {
		ResourceDialog<ServiceAgreement> getServiceAgreementDialog(JComponent owner, ServiceManager serviceManager,
				Customer customer, ServiceAgreement sa);
	}

	private static Map<Class<? extends AbstractResource>, ResourceDialogProvider> providers = new HashMap<>();

	public static void setResourceDialogProvider(Class<? extends AbstractResource> resourceType, ResourceDialogProvider provider) {
		// One provider per resource type; a later registration for the same type replaces the
		// earlier one.
		providers.put(resourceType, provider);
	}

	/**
	 * Opens the dialog of the service agreement sa of the customer; with sa null, a dialog that
	 * creates a new agreement for the customer.
	 */
	public static ResourceDialog<ServiceAgreement> getServiceAgreementDialog(JComponent owner, ServiceManager serviceManager,
			Customer customer, ServiceAgreement sa) {
		// Only the provider registered for ServiceAgreement.class is consulted here, whatever
		// other types have providers.
		ResourceDialogProvider provider = providers.get(ServiceAgreement.class);
		if (provider != null) {
			return provider.getServiceAgreementDialog(owner, serviceManager, customer, sa);
		}
		// Fallback when no variant has registered a provider for service agreements.
		return new ServiceAgreementDialog(owner, serviceManager, customer, sa);
	}
}

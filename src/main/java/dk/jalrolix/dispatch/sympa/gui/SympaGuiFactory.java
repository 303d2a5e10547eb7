/*
 * Fits the Sympa screens into the smartboard: once given the service, it has service agreement
 * dialogs built as SympaServiceAgreementDialog and shows the route summary and trip tabs.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialog;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialogFactory;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.smartboard.SmartboardService;

import javax.swing.JComponent;

public class SympaGuiFactory implements SmartboardService.SmartboardUser {

	public void setSmartboardService(SmartboardService service) {
		ResourceDialogFactory.setResourceDialogProvider(ServiceAgreement.class,
				new ResourceDialogFactory.ResourceDialogProvider() {
					public ResourceDialog<ServiceAgreement> getServiceAgreementDialog(
							JComponent owner, ServiceManager serviceManager,
							Customer customer, ServiceAgreement sa) {
						return new SympaServiceAgreementDialog(owner,
								serviceManager, customer, sa);
					}
				});
		// RouteSummaryTab builds its content only in getComponent, so creating it here builds
		// nothing yet.
		service.showTab("routesummary", new RouteSummaryTab());
		service.showTab("trips", new TripTableTab());
	}
}

/*
 * Shows the version history of one service agreement in a dialog titled with its customer's full
 * name and its description.
 */
package dk.jalrolix.dispatch.gui.history;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class ServiceAgreementHistoryPanel extends ResourceHistoryPanel<ServiceAgreement> {
	public ServiceAgreementHistoryPanel(ServiceManager serviceManager) {
		super(serviceManager, new ResourceHistoryTable<>(serviceManager, ServiceAgreement.class));
	}

	@Override
	protected String getTitle(ServiceAgreement r) {
		String d = r.getDescription();
		// Descriptions longer than 50 characters are cut, so a 70-character one keeps only its
		// first 50 after the colon.
		if (d.length() > 50) {
			d = d.substring(0, 50);
		}
		return r.getCustomer().getFullName() + ": " + d;
	}

	public static void showPanel(ServiceManager sm, ServiceAgreement resource) {
		showHistoryDialog(new ServiceAgreementHistoryPanel(sm), resource);
    }
}

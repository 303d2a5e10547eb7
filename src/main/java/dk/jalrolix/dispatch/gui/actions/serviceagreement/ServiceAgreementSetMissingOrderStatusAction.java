/*
 * Sets a service agreement's orderStatus property to ORDERED when the agreement has neither an
 * order status nor an order process status.
 */
package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementOrderStatus;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ServiceAgreementSetMissingOrderStatusAction extends AbstractAction<ServiceAgreement> {

	public static final String ID = "serviceAgreementSetMissingOrderStatus";

	public ServiceAgreementSetMissingOrderStatusAction(ServiceManager sm) {
		super(ID, sm);
	}
	
	@Override
	public void performAction(ServiceAgreement sa, JComponent component, LocalDate day) {
		VersionModifier versionModifier = sm.getVersionModifier(sa.getVersion());
		// The version modifier is derived from the version of the agreement passed in.
		sm.getServiceAgreementService().setResourceProperty(sa.getId(), "orderStatus", "ORDERED", versionModifier);
	}
	
	@Override
	public boolean isEligible(ServiceAgreement sa, LocalDate day) {
		String status = sa.getProperty("orderStatus");
		String process = ServiceAgreementOrderStatus.getOrderProcessStatus(sa);
		// Both must be absent. For example, an agreement with no orderStatus but a process status
		// from ServiceAgreementOrderStatus is not eligible, so this action does not write over an
		// existing order process.
		return status == null && process == null;
	}

}

/*
 * Clears the curaWarning property of a service agreement, and is offered only when
 * ExternalResource reports a warning message on it.
 */
package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ServiceAgreementResetWarning extends AbstractAction<ServiceAgreement> {

	public static final String ID = "serviceAgreementResetWarning";
	
	public ServiceAgreementResetWarning(ServiceManager sm) {
		super(ID, sm);
	}

	@Override
	public void performAction(ServiceAgreement sa, JComponent component, LocalDate day) {
		// The version modifier is built from the version of the agreement passed in, not re-read
		// from the service.
		VersionModifier versionModifier = sm.getVersionModifier(sa.getVersion());
		sm.getServiceAgreementService().setResourceProperty(sa.getId(), "curaWarning", null, versionModifier);
	}
	
	@Override
	public boolean isEligible(ServiceAgreement sa, LocalDate day) {
		return ExternalResource.hasWarningMessage(sa);
	}

}

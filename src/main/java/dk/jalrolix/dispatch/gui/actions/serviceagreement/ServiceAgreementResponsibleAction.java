/*
 * Makes the logged-in employee the responsible employee of a service agreement by writing their id
 * into its responsibleEmployee property. It is offered only when someone is logged in and is not
 * already responsible.
 */
package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.Objects;

import javax.swing.JComponent;

public class ServiceAgreementResponsibleAction extends AbstractAction<ServiceAgreement> {

	public static final String ID = "serviceAgreementResponsible";
	
	public ServiceAgreementResponsibleAction(ServiceManager sm) {
		super(ID, sm);
	}
	
	/**
	 * Returns null when no employee is logged in, which isEligible treats as not eligible and
	 * which performAction would write as the property value.
	 */
	public String getUserId() {
		return sm.getLoggedInEmployee() != null ? sm.getLoggedInEmployee().getId() : null;
	}

	@Override
	public void performAction(ServiceAgreement sa, JComponent component, LocalDate day) {
		VersionModifier versionModifier = sm.getVersionModifier(sa.getVersion());
		sm.getServiceAgreementService().setResourceProperty(sa.getId(), "responsibleEmployee", getUserId(), versionModifier);
	}
	
	@Override
	public boolean isEligible(ServiceAgreement s, LocalDate day) {
		String user = getUserId();
		// For example, a property holding another employee's id, or null, is eligible; one holding
		// the user's own id is not.
		return user != null && !Objects.equals(user, s.getProperty("responsibleEmployee"));
	}

}

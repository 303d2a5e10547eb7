/*
 * Clears the responsibleEmployee property of a service agreement, offered only to the employee
 * currently recorded there, so it undoes ServiceAgreementResponsibleAction.
 */
package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.Objects;

import javax.swing.JComponent;

public class ServiceAgreementResponsibleResetAction extends AbstractAction<ServiceAgreement> {
	
	public static final String ID = "serviceAgreementResponsibleReset";
	
	public ServiceAgreementResponsibleResetAction(ServiceManager sm) {
		super(ID, sm);
	}

	@Override
	public void performAction(ServiceAgreement sa, JComponent component, LocalDate day) {
		VersionModifier versionModifier = sm.getVersionModifier(sa.getVersion());
		// The version modifier comes from the version of the agreement passed in.
		sm.getServiceAgreementService().setResourceProperty(sa.getId(), "responsibleEmployee", null, versionModifier);
	}
	
	@Override
	public boolean isEligible(ServiceAgreement s, LocalDate day) {
		Employee user = sm.getLoggedInEmployee();
		// With no logged-in employee, or when the property holds someone else's id or is null, the
		// action is not offered.
		return user != null && Objects.equals(user.getId(), s.getProperty("responsibleEmployee"));
	}

}

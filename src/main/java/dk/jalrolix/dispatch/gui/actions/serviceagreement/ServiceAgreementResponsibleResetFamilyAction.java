/*
 * Hands a new ServiceAgreementResponsibleResetAction, built on the same ServiceManager, to the
 * family base class under its own ID.
 */
package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class ServiceAgreementResponsibleResetFamilyAction extends ServiceAgreementAbstractFamilyAction {

	public static final String ID = "serviceAgreementResponsibleResetFamily";
	
	public ServiceAgreementResponsibleResetFamilyAction(ServiceManager sm) {
		super(ID, new ServiceAgreementResponsibleResetAction(sm), sm);
	}

}

/*
 * Hands a new ServiceAgreementResponsibleAction, built on the same ServiceManager, to the family
 * base class under its own ID.
 */
package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class ServiceAgreementResponsibleFamilyAction extends ServiceAgreementAbstractFamilyAction {

	public static final String ID = "serviceAgreementResponsibleFamily";
	
	public ServiceAgreementResponsibleFamilyAction(ServiceManager sm) {
		super(ID, new ServiceAgreementResponsibleAction(sm), sm);
	}

}

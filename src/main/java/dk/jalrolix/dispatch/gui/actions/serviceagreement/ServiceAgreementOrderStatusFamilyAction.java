/*
 * Family form of the order-status action: the inner action gets the same id and value, so the
 * status is set on the parent and then on each child the inner action accepts.
 */
package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class ServiceAgreementOrderStatusFamilyAction extends
        ServiceAgreementAbstractFamilyAction {

    public final static String ID_PROGRESS = "ServiceAgreementFamilyProgress";
    public final static String ID_PLANNED = "ServiceAgreementFamilyPlanned";

    public ServiceAgreementOrderStatusFamilyAction(String ID, String value,
            ServiceManager sm) {
        super(ID, new ServiceAgreementOrderStatusAction(ID, value, sm), sm);
    }
}

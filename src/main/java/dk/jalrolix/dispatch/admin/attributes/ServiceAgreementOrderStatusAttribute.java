/*
 * Shows the translated order status of an agreement. It starts from the base order status and
 * overrides it with a fixed ending key or the order process status, depending on whether the order
 * is still open or completed.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementOrderStatus;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class ServiceAgreementOrderStatusAttribute extends AbstractResourceAttribute<ServiceAgreement> {

    public static final String ID = "orderStatus";

    public ServiceAgreementOrderStatusAttribute() {
        super(ID);
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        String s = ServiceAgreementOrderStatus.getOrderStatus(sa);
        // For an ordered agreement that is ending and already has an end date, the fixed key
        // "ENDINGONDATE" wins. Otherwise a non-null process status replaces the base status.
        if (ServiceAgreementOrderStatus.isOrdered(sa)) {
            if (ServiceAgreementOrderStatus.isEnding(sa) && sa.getEndDate() != null) {
                s = "ENDINGONDATE";
            } else {
                String process = ServiceAgreementOrderStatus.getOrderProcessStatus(sa);
                if (process != null) {
                    s = process;
                }
            }
        } else if (ServiceAgreementOrderStatus.isCompleted(sa)) {
            // A completed agreement shows its process status only while ending or ended. In any
            // other completed state the base status stays.
            if (ServiceAgreementOrderStatus.isEnding(sa) || ServiceAgreementOrderStatus.isEnded(sa)) {
                String process = ServiceAgreementOrderStatus.getOrderProcessStatus(sa);
                if (process != null) {
                    s = process;
                }
            }
        }
        // A null status, from the base lookup with no override, shows an empty string.
        return s != null ? translate(s) : "";
    }

}

/*
 * Marks service agreements that DebtorUtil treats as privately paid with the translated
 * "CUSTOMERPAYED" text, under the id "payer" and the property key "invoice.payer".
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.debtor.DebtorUtil;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

public class ServiceAgreementPayer extends AbstractPropertyAttribute<ServiceAgreement> {
    
    public static final String ID = "payer";
    
    public ServiceAgreementPayer() {
        super(ID, "invoice.payer");
    }
    
    @Override
    public Object getAttribute(ServiceAgreement sa) {
        // A null agreement, or one that is not privately paid, gives an empty string.
        return sa != null && DebtorUtil.isPrivatelyPaid(sa) ? translate("CUSTOMERPAYED") : "";
    }
}

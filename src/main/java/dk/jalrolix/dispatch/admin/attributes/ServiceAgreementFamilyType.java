/*
 * Shows the family role of a service agreement as translated text. A parent gets the parent label,
 * a child gets the plain agreement label, and anything else is blank.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;

public class ServiceAgreementFamilyType extends AbstractResourceAttribute<ServiceAgreement> {
    public static final String DEFAULT_ID = "familyType";

    public ServiceAgreementFamilyType() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        ResourceFamilyMemberType type = ServiceAgreementFamilyUtil.getType(sa);
        String s;
        switch (type) {
        case Parent:
            s = translate("SERVICE_AGREEMENT_PARENT");
            break;
        case Child:
            s = translate("SERVICE_AGREEMENT");
            break;
        // Every member type other than Parent and Child shows an empty string.
        default:
            s = "";
        }
        return s;
    }

}

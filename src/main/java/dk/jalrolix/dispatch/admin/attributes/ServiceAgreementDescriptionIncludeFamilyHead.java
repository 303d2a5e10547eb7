/*
 * Returns an agreement's description; for a child whose family head is found, the head's
 * description is appended in brackets unless already contained. Newlines are then replaced with "
 * || ", which also covers the appended head text.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;

import java.util.List;

public class ServiceAgreementDescriptionIncludeFamilyHead extends ServiceAgreementDescription {
    public static final String DEFAULT_ID = "descriptionWithFamilyHead";

    private ServiceAgreementFamilyUtil familyUtil;

    public ServiceAgreementDescriptionIncludeFamilyHead(ResourceProvider<ServiceAgreement> adminService) {
        super(DEFAULT_ID);
        familyUtil = ServiceAgreementFamilyUtil.byCached(adminService::getResource, ()->List.of());
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        String desc = sa.getDescription();
        if (familyUtil != null && ServiceAgreementFamilyUtil.isChild(sa)) {
            ServiceAgreement head = familyUtil.getHeadOfFamily(sa);
            if (head != null) {
                // The contains check stops the head's text from being added twice, for example
                // when the child's description already quotes it.
                if (!desc.contains(head.getDescription()))
                    desc += " [" + head.getDescription() + "]";
            }
        }
        // replaceAll takes a regex, and "\n" here matches a literal newline, so "a\nb" becomes "a
        // || b".
        return desc.replaceAll("\n", " || ");
    }
}

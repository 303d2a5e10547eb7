/*
 * Builds a text attribute of warnings for a service agreement, joined by " | ". A child agreement
 * gets at most one family warning: either its own ending date has passed, or its family head has
 * an end date while the child has none. Separately, any agreement is flagged when none of its
 * resource groups fall inside the subtrees of its customer's groups. The group tree is built on
 * first use and reused after that.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementOrderStatus;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.DateFormatter;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ServiceAgreementFamilyAssessment extends AbstractResourceAttribute<ServiceAgreement> {
    public static final String DEFAULT_ID = "familyAssessment";

    private ServiceAgreementFamilyUtil familyUtil;
    private final ResourceProvider<ResourceGroup> resourceGroupService;
    /**
     * Null until the first call to resourceGroupTree(), which builds it and keeps it.
     */
    private ResourceGroupTree resourceGroupTree;

    public ServiceAgreementFamilyAssessment(ResourceProvider<ServiceAgreement> adminService, ResourceProvider<ResourceGroup> resourceGroupService) {
        super(DEFAULT_ID);
        familyUtil = ServiceAgreementFamilyUtil.byCached(adminService::getResource, ()->List.of());
        this.resourceGroupService = resourceGroupService;
    }

    private ResourceGroupTree resourceGroupTree() {
        if (resourceGroupTree == null)
            resourceGroupTree = new ResourceGroupTree(resourceGroupService);
        return resourceGroupTree;
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        List<String> assessments = new LinkedList<>();
        if (ServiceAgreementFamilyUtil.isChild(sa)) {
            LocalDate ending = ServiceAgreementOrderStatus.getEndingDate(sa);
            // When the agreement is ending and has an ending date, the family-head check is
            // skipped, even if that date is still in the future and nothing is added.
            if (ServiceAgreementOrderStatus.isEnding(sa) && ending != null) {
                if (ending.isBefore(LocalDate.now())) {
                    assessments.add(translate("ENDING") + " " + DateFormatter.formatDateOnly(ending, ""));
                }
            } else {
                ServiceAgreement head = familyUtil.getHeadOfFamily(sa);
                if (head != null) {
                    LocalDate familyEnd = head.getEndDate();
                    // Flags only a child left open-ended while its head has an end date.
                    if (familyEnd != null && sa.getEndDate() == null) {
                        assessments.add(translate("SERVICE_AGREEMENT_PARENT") + " " + translate("ENDED").toLowerCase() + " " +  DateFormatter.formatDateOnly(familyEnd, ""));
                    }
                }
            }
        }
        // Collects the ids of every group in the subtrees under the customer's groups.
        Set<String> customerScope = resourceGroupTree().getResourceGroupSubTrees(ResourceGroupUtil.getGroupIds(sa.getCustomer()));
        // An agreement with no group ids also fails anyMatch, so it is flagged as out of scope.
        if (!ResourceGroupUtil.getGroupIds(sa).stream().anyMatch(customerScope::contains)) {
            assessments.add(translate("OUT_OF_CUSTOMER_SCOPE"));
        }
        // With both warnings the result is "A | B"; with none it is the empty string.
        return String.join(" | ", assessments);
    }
}

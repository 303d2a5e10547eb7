/*
 * Builds a readable assessment text for a service agreement and joins the findings with " | ". A
 * child agreement gets an ending note once its ending date has passed. Otherwise, a child gets a
 * note when its head of family has an end date and the child has none. Separately, any agreement
 * whose groups lie outside the customer's group subtrees gets an out-of-scope note. The group tree
 * is built lazily from all resource groups and then reused.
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

	public final static String DEFAULT_ID = "familyAssessment";

	private ServiceAgreementFamilyUtil familyUtil;
	private final ResourceProvider<ResourceGroup> resourceGroupService;
	private ResourceGroupTree resourceGroupTree;

	/**
	 * Builds a new ResourceAttribute with a default Id.
	 *
	 */
	public ServiceAgreementFamilyAssessment(ResourceProvider<ServiceAgreement> adminService,
			ResourceProvider<ResourceGroup> resourceGroupService) {
		super(DEFAULT_ID);
		familyUtil = ServiceAgreementFamilyUtil.byCached(adminService::getResource, () -> List.of());
		this.resourceGroupService = resourceGroupService;
	}

	/**
	 * Synchronized so concurrent first callers build the tree once; after that the same tree is
	 * returned and never rebuilt.
	 */
	private synchronized ResourceGroupTree getResourceGroupTree() {
		if (resourceGroupTree == null) {
			this.resourceGroupTree = new ResourceGroupTree(resourceGroupService.getResources());
		}
		return resourceGroupTree;

	}

	@Override
	public Object getAttribute(ServiceAgreement sa) {
		List<String> assessments = new LinkedList<String>();
		if (ServiceAgreementFamilyUtil.isChild(sa)) {
			LocalDate ending = ServiceAgreementOrderStatus.getEndingDate(sa);
			// An ending child whose ending date is today or later adds nothing and skips the
			// head-of-family check entirely.
			if (ServiceAgreementOrderStatus.isEnding(sa) && ending != null) {
				if (ending.isBefore(LocalDate.now())) {
					assessments.add(translate("ENDING") + " " + DateFormatter.formatDateOnly(ending, ""));
				}
			} else {
				ServiceAgreement head = familyUtil.getHeadOfFamily(sa);
				if (head != null) {
					LocalDate familyEnd = head.getEndDate();
					if (familyEnd != null && sa.getEndDate() == null) {
						assessments.add(translate("SERVICE_AGREEMENT_PARENT") + " "
								+ translate("ENDED").toLowerCase() + " " + DateFormatter.formatDateOnly(familyEnd, ""));
					}
				}
			}
		}

		Set<String> customerScope = getResourceGroupTree()
				.getResourceGroupSubTrees(ResourceGroupUtil.getGroupIds(sa.getCustomer()));
		// Example: the customer is in group A, whose subtree is {A, B}; an agreement only in C is
		// out of scope, one in B is not. An agreement with no groups is always out of scope.
		if (!ResourceGroupUtil.getGroupIds(sa).stream().anyMatch(customerScope::contains)) {
			assessments.add(translate("OUT_OF_CUSTOMER_SCOPE"));
		}
		// With no findings the result is an empty string.
		return String.join(" | ", assessments);
	}

}

/*
 * Lists the names of a customer's resource groups, separated by commas. Any group that is
 * sensitive, or lies below a sensitive group in the group tree, is left out.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resourcegroup.attributes.ResourceGroupAttribute;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class CustomerResourceGroupAttribute extends ResourceGroupAttribute<Customer> {

	private ResourceGroupTree resourceGroupTree;
	
	public CustomerResourceGroupAttribute(ResourceGroupService groupService, ResourceGroupTree resourceGroupTree) {
		super(groupService);
		this.resourceGroupTree = resourceGroupTree;
	}

	@Override
	public Object getAttribute(Customer r) {
		Set<String> groups = ResourceGroupUtil.getGroupIds(r);
		// groups below a sensitive group are hidden
		return groups.stream().map( g -> {
				Boolean hidden = resourceGroupTree.streamToRoot(g).anyMatch(ResourceGroup::isSensitive);
				if (hidden!=null && hidden) {
					return null;
				} else {
					ResourceGroup rg = resourceGroupService.getResource(g);
					// A group id the service cannot resolve is shown as the raw id rather than
					// dropped.
					return rg != null ? rg.getName() : g;
				}
			})
			.filter(Objects::nonNull)
			.collect(Collectors.joining(", "));
	}


}

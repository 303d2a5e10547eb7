/*
 * Sets up family lookup for customers. Parents are fetched by id from the customer service, and
 * children are found by scanning the customers matched by the registered "familyMember" property
 * filter.
 */
package dk.jalrolix.dispatch.customer;

import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceFilter;

import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CustomerFamilyUtil extends ResourceFamilyUtil<Customer> {

	public CustomerFamilyUtil(CustomerService customerService) {
		super(customerService::getResource, getSearchCandidateChildren(customerService));
	}
	
	private static Function<Customer, Collection<Customer>> getSearchCandidateChildren (CustomerService customerService) {
		ResourceFilter.PropertyResourceFilter familyMemberFilter = customerService.registerPropertyResourceFilter("familyMember");
		return (parent) -> {
			// try-with-resources closes the stream after each lookup. Every call rescans the
			// filtered customers and keeps those isChildOf accepts for the parent's id.
			try(Stream<Customer> resourceStream = customerService.getResourcesAsStream(familyMemberFilter)) {
				return resourceStream.filter( (child) -> isChildOf(child, parent.getId()))
        				.collect(Collectors.toList());
			}
		};
	}
	
}

/*
 * Customer-typed form of the by-source resource service, adding no members of its own.
 */
package dk.jalrolix.dispatch.customer;

import dk.jalrolix.dispatch.resource.ResourceBySourceService;

public interface CustomerService extends ResourceBySourceService<Customer> {

}

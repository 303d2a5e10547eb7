/*
 * Customer service that declares external references as its only source type and builds an updated
 * customer by copying a model's id, full name and geo locations into a new DefaultCustomer with
 * the given properties and version.
 */
package dk.jalrolix.dispatch.customer.impl;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CustomerServiceImpl extends AbstractResourceService<Customer> implements CustomerService {

    @Override
    public List<Class<? extends AbstractResource>> getSourceTypes() {
        return Arrays.asList(ExternalResource.class);
    }

    @Override
    public Customer getResourceUpdateInstance(Customer model, Map<String, String> properties, Version v) {
        return new DefaultCustomer(model, properties, v);
    }

}

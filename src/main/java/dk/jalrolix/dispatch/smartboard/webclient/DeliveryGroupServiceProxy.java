/*
 * Client-side proxy for delivery groups. It takes its fetching and caching from the generic proxy
 * and only declares that it serves DeliveryGroup and that Customer is its single source type.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupService;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

import java.util.Arrays;
import java.util.List;

public class DeliveryGroupServiceProxy extends GenericServiceProxy<DeliveryGroup> implements DeliveryGroupService {

    public DeliveryGroupServiceProxy(String host, ResourceJSONUtil<DeliveryGroup> util) {
        super(host, util);
    }

    @Override
    public Class<? extends AbstractResource> getResourceType() {
        return DeliveryGroup.class;
    }

    @Override
    public List<Class<? extends AbstractResource>> getSourceTypes() {
        // Customer is the only source type listed, and the list from Arrays.asList has a fixed
        // size, so callers cannot add to it.
        return Arrays.asList(Customer.class);
    }

}

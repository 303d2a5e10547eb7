/*
 * Shows the full name of the customer whose id is stored in the route's property; getCustomerId
 * returns that id without resolving it.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;

/**
 * Right now, this assumes that each
 * route is at most associated with one customer
 *
 */
public class RouteCustomer extends AbstractPropertyAttribute<Route>{
  public static final String DEFAULT_ID = "routeCustomer";

  private ResourceProvider<Customer> customerService;

  public RouteCustomer(ResourceProvider<Customer> customerService){
    super(DEFAULT_ID,DEFAULT_ID);
    this.customerService = customerService;
  }

  @Override
  public Object getAttribute(Route r) {
    String property = r.getProperty(getPropertyId());
    // Unlike the other route attributes here, this returns null, not an empty string, when no
    // customer id is set.
    return property != null ? customerService.getResource(property).getFullName() : null;
  }

  /**
   * Raw stored id with no lookup; may be null.
   */
  public String getCustomerId(Route r){
    return r.getProperty(getPropertyId());
  }
 }

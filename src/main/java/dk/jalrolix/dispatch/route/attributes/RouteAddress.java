/*
 * Shows the geocoded address of a route, found by RouteUtil.getGeoLocation from the route together
 * with the customer and location services.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;

import java.util.Optional;

public class RouteAddress extends AbstractPropertyAttribute<Route>{
  public static final String DEFAULT_ID="address";

  private ResourceProvider<Location> locationService;
  private ResourceProvider<Customer> customerService;

  public RouteAddress(ResourceProvider<Location> locationService,
                      ResourceProvider<Customer> customerService) {
    super(DEFAULT_ID,"location");
    this.locationService = locationService;
    this.customerService = customerService;
  }

  @Override
  public String getAttribute(Route r) {
    // A null geo location and a null address both end as an empty string, because Optional.map
    // turns a null result into an empty Optional.
    return Optional
      .ofNullable(RouteUtil.getGeoLocation(r, customerService, locationService))
      .map(GeoLocation::getGeoLocatedAddress)
      .orElse("");
  }
}

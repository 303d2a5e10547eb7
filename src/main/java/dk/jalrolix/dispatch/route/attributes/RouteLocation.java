/*
 * Shows the name of the location whose id is stored in the route's location property, looked up
 * through the location service.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.NamedResource;

import java.util.Optional;

public class RouteLocation extends AbstractPropertyAttribute<Route>{
    public static final String DEFAULT_ID = "location";

    private ResourceProvider<Location> locationService;

    public RouteLocation(ResourceProvider<Location> locationService) {
        super(DEFAULT_ID,DEFAULT_ID);
        this.locationService = locationService;
    }

    @Override
    public String getAttribute(Route v) {
      // An unset property, an unknown location or a null name all become an empty string through
      // the Optional chain.
      return Optional.ofNullable(v.getProperty(getPropertyId()))
                     .map(locationService::getResource)
                     .map(NamedResource::getName)
                     .orElse("");
    }
}

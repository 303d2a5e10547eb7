/*
 * Builds a text attribute for any geo-located resource from the area names that the given
 * GeoLocationFilter reports for it.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.location.GeoLocatedResource;
import dk.jalrolix.dispatch.location.GeoLocationFilter;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

import java.util.stream.Collectors;

/**
 * Plot the area names from the given source for all resource geo locations.
 * 
 *
 * @param <R> {@link GeoLocatedResource}
 */
public class GeoLocatedResourceAreaAttribute<R extends GeoLocatedResource> extends AbstractPropertyAttribute<R> {

    public static final String DEFAULT_ID = "geolocationArea";

    private GeoLocationFilter filter;

    public GeoLocatedResourceAreaAttribute( GeoLocationFilter filter) {
        super(DEFAULT_ID, "geolocations");
        this.filter = filter;
    }

    @Override
    public String getAttribute(GeoLocatedResource p) {
        // Blank names are dropped before joining, so areas North, an empty name and South give
        // "North | South", and no areas give an empty string.
        return filter.getAreas(p).stream().filter(s -> !s.isBlank()).collect(Collectors.joining(" | "));
    }

}

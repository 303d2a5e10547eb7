/*
 * Gives out the date-annotated periods that an ActiveResource stores under the "geolocations"
 * property.
 */
package dk.jalrolix.dispatch.location;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.version.ActiveResource;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.DateAnnotatedResourceUtil;

import java.util.SortedSet;

public class GeoLocatedResourceUtil {
    /**
     * One static helper bound to that property id; every call delegates to it.
     */
    private static @MultiTenantSafe DateAnnotatedResourceUtil util = new DateAnnotatedResourceUtil(GeoLocatedResource.PROPERTY_ID);
    
    public static SortedSet<ActiveResourceInactivePeriod> getAnnotatedPeriods(ActiveResource r) { return util.getAnnotatedPeriods(r); }
    
}

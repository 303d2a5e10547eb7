package dk.jalrolix.dispatch.location;

import dk.jalrolix.dispatch.version.ActiveResource;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;
import java.util.SortedSet;

/**
 * Resources have active periods. Resources also have locations. Sometimes a
 * resource can only be at one locations at a time. Other times, a resource is
 * never required to be at any one location. The resource can have multiple
 * locations at once. For instance can a vehicle be say located at a position
 * while at the same time being attached to another resource at a location which
 * is the same as the other resource's location. A driver can be on a vehicle
 * while the same vehicle can have it's own position (well - the vehicle never
 * takes position - the vehicle takes positions of other entities such as
 * drivers)
 * 
 *
 */
public class Location extends NamedResource implements ActiveResource, GeoLocated {
    public static final String PROPERTY_PARENT = "parent";
    public static final String PROPERTY_GEOLOCATION = "geoLocation";
	private final GeoLocation geoLocation;

	public Location(String id, GeoLocation geoLocation, Map<String, String> properties, Version v) { 
	    // The display name is the "name" property, or the ID when that property is absent.
	    super(id, properties.getOrDefault("name", id), properties, v);
	    this.geoLocation = geoLocation;
	    // Stores the geolocation ID in the properties so that it travels with the location.
	    if (geoLocation != null)
	        this.properties.put(PROPERTY_GEOLOCATION, geoLocation.getId());
	}
	/**
	 * Null means the location has no parent.
	 */
	public String getParentId() {
	    return getProperty(PROPERTY_PARENT);
	}
	
	public GeoLocation getGeoLocation() { return geoLocation; }
	
    @Override
    public boolean isActive() { return ActiveResourceUtil.isActive(this); }

    /**
     * The date is ignored: the location is active on any day exactly when it is active now.
     */
    @Override
    public boolean isActiveOn(LocalDate date) { return isActive(); }

    @Override
    public boolean isSuspendedOn(LocalDate date, int timeOfDay) { return !isActive(); }

    /**
     * No inactive periods are ever reported.
     */
    @Override
    public SortedSet<ActiveResourceInactivePeriod> getInactivePeriods() { return Collections.emptySortedSet(); }
    
}

/*
 * Base for person resources that adds a full name and a list of geolocations to the versioned
 * resource base, and answers where the person is on a given date. The current address and location
 * both go through getGeoLocationOn with today's date. That method consults lazily cached
 * geolocation periods, so a period whose reason names a location id overrides the first listed
 * location. Inactive periods are cached the same way, and the source id for ExternalResource comes
 * from the curaId property.
 */
package dk.jalrolix.dispatch.admin.impl;

import dk.jalrolix.dispatch.admin.Person;
import dk.jalrolix.dispatch.location.GeoLocatedResourceUtil;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

public abstract class AbstractPerson extends AbstractAbstractResource implements Person {

    protected String fullName;
    protected List<GeoLocation> locations = new LinkedList<>();
    protected SortedSet<ActiveResourceInactivePeriod> inactivationPeriods;
    protected SortedSet<ActiveResourceInactivePeriod> geolocationPeriods;

    public AbstractPerson(String id, String fullName, List<GeoLocation> locations, Map<String, String> properties, Version v) {
        super(id, properties, v);
        this.fullName = fullName;
        this.locations = locations;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getAddress() {
        return getGeoLocation().getWrittenAddress();
    }

    @Override
    public GeoLocation getGeoLocation() {
        return getGeoLocationOn(LocalDate.now());
    }

    @Override
    public GeoLocation getGeoLocationOn(LocalDate date){
        // An empty list yields an UnknownGeoLocation with an empty description instead of null, so
        // getAddress can call getWrittenAddress without a check.
        if(locations.isEmpty())
            return new UnknownGeoLocation("");
        for(ActiveResourceInactivePeriod p : getGeoLocationPeriods()){
            // Periods are scanned in the sorted set's order and the first one that includes the
            // date decides. Its reason is matched against location ids, and with no match a
            // placeholder UnknownGeoLocation is returned rather than the first listed location.
            if(p.includes(date, -1)){
                return locations.stream().filter(gl -> gl.getId().equals((p.getReason()))).findFirst().orElse(new UnknownGeoLocation("Midlertidig adresse mangler"));
            }
        }
        return locations.get(0);
    }

    @Override
    public List<GeoLocation> getGeoLocations(){
        return new ArrayList<>(locations);
    }

    @Override
    public SortedSet<ActiveResourceInactivePeriod> getGeoLocationPeriods(){
        // Computed on first call and kept for the life of the instance; nothing in this class
        // resets it.
        if(geolocationPeriods==null){
            geolocationPeriods = GeoLocatedResourceUtil.getAnnotatedPeriods(this);
        }
        return geolocationPeriods;
    }

    @Override
    public boolean isActive() {
        return ActiveResourceUtil.isActive(this);
    }

    @Override
    public String toString() {
        return fullName;
    }

    @Override
    public SortedSet<ActiveResourceInactivePeriod> getInactivePeriods() {
        if(inactivationPeriods == null) {
            inactivationPeriods = ActiveResourceUtil.getInactivePeriods(this);
        }
        return inactivationPeriods;
    }

    @Override
    public String getSourceId(Class<? extends AbstractResource> type) {
        if(ExternalResource.class.equals(type)) {
            return getProperty("curaId");
        }
        return null;
    }
}

/*
 * Holds a service agreement's schedule, period, customer, locations and relations on top of the
 * versioned resource base, and answers questions about activity, suspension and location on a
 * given date. The constructor chain lets a new version be built from an existing agreement,
 * optionally with a new id or property map, and every path ends in the full constructor. Several
 * answers fall back to the customer: a missing group property, activity on a date and suspension.
 * Inactive and geolocation periods are computed from the agreement itself on first request and
 * cached.
 */
package dk.jalrolix.dispatch.admin.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceRelation;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.location.GeoLocatedResourceUtil;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.stream.Collectors;

public class ServiceAgreementImpl extends AbstractAbstractResource implements ServiceAgreement {
    
    private Customer customer;
    
    private VisitFrequency frequency;
    private Hours hours;
    private int duration;
    private String description;
    
    private int requiredEmployees;
    
    private int allowedDayDeviation;
    
    private LocalDate startdate;
    private LocalDate enddate;

    /**
     * Keyed by the other agreement's id, so when two relations point to the same agreement only
     * the last one given to the constructor is kept.
     */
    private Map<String, ServiceRelation> relations = new HashMap<>();

    private SortedSet<ActiveResourceInactivePeriod> inactivationPeriods;

    protected SortedSet<ActiveResourceInactivePeriod> geolocationPeriods;
    private List<GeoLocation> locations;

    public ServiceAgreementImpl(ServiceAgreement sa, Version v) {
        this(sa, sa.getProperties(), v);
    }

    public ServiceAgreementImpl(String id, ServiceAgreement sa, Version v) {
        this(id, sa, sa.getProperties(), v);
    }
    
    public ServiceAgreementImpl(ServiceAgreement sa, Map<String, String> properties, Version v) {
        this(sa.getId(), sa, properties, v);
    }

    /**
     * Copies the other agreement's fields through its getters; the relations it returns are
     * re-keyed into the map by the full constructor.
     */
    public ServiceAgreementImpl(String id, ServiceAgreement sa, Map<String, String> properties, Version v) {
        this(id, sa.getStartDate(), sa.getEndDate(), sa.getCustomer(), sa.getDescription(), sa.getVisitFrequency(),
                sa.getVisitHours(), sa.getDuration(), sa.getRequiredEmployees(), sa.getGeoLocations(), properties,
                sa.getRelations(), v);
    }

    public ServiceAgreementImpl(String id, LocalDate startdate, LocalDate enddate, Customer customer,
            String description, VisitFrequency freq, Hours hours, int duration, int requiredEmployees,
            List<GeoLocation> locations, Map<String, String> properties, List<ServiceRelation> relations, Version version) {
        super(id, properties, version);
        this.startdate = startdate;
        this.enddate = enddate;
        this.customer = customer;
        this.description = description;
        this.frequency = freq;
        this.hours = hours;
        this.duration = duration;
        this.requiredEmployees = requiredEmployees;
        this.locations = locations;

        // Writes the location ids into the geoLocations property as a comma-joined list: locations
        // with ids a and b give "a,b", and an empty list gives an empty string. A null list leaves
        // any existing value in place.
        if(locations!=null)
            this.properties.put("geoLocations", String.join(",", locations.stream().map(GeoLocation::getId).collect(Collectors.toList())));

        if (relations != null) {
            for (ServiceRelation r : relations)
                this.relations.put(r.getOtherServiceAgreementId(), r);
        }
    }
 
    @Override
    public Customer getCustomer() {
        return customer;
    }
    
    @Override
    public String getCustomerId() {
        // A null customer gives a null id, and getSourceId returns this value for any type other
        // than ExternalResource.
        return customer != null ? customer.getId() : null;
    }

    @Override
    public String getSourceId(Class<? extends AbstractResource> type) {
        if(ExternalResource.class.equals(type)) {
            return getProperty("curaId");
        }
        return getCustomerId();
    }

    @Override
    public String getDescription() {
        return description;
    }
    
    @Override
    public int getDuration() {
        return duration;
    }

    /**
     * A duration of zero or below counts as not defined.
     */
    @Override
    public boolean isDurationDefined() {
        return duration > 0;
    }
    
    @Override
    public VisitFrequency getVisitFrequency() {
        return frequency;
    }
    
    @Override
    public Hours getVisitHours() {
        return hours;
    }
    
    @Override
    public int getRequiredEmployees() {
        return requiredEmployees;
    }
    
    @Override
    public int getAllowedDeviationFromFrequencyInDays() {
        return allowedDayDeviation;
    }
        
    @Override
    public LocalDate getStartDate() {
        return startdate;
    }
    
    @Override
    public LocalDate getEndDate() {
        return enddate;
    }
    
    @Override
    public List<ServiceRelation> getRelations() {
        // Builds a fresh list from the map values, so its order follows the HashMap rather than
        // the order given to the constructor, and changing the list does not change the agreement.
        List<ServiceRelation> relationsList = new LinkedList<>();
        for(String id : relations.keySet())
            relationsList.add(relations.get(id));
        return relationsList;
    }
    
    @Override
    public ServiceRelation getRelation(String id) {
        return relations.get(id);
    }

    @Override
    public String getProperty(String key) {
        String v = properties.get(key);
        // If no group is defined on serviceAgreement, use the customer's group.
        if(key.equals("rgroup") && v == null)
            return customer.getProperty(key);
        return v;
    }

    @Override
    public boolean isActive() {
        return ActiveResourceUtil.isActive(this);
    }

    @Override
    public boolean isActiveOn(LocalDate date) {
        // Both bounds are inclusive, so an agreement that starts and ends on the same day is
        // active on that day, and a null bound leaves that side open. Being within the dates is
        // not enough on its own: the agreement's own active check and the customer's check for the
        // date must also pass.
        boolean withinDates = (startdate == null || (!date.isBefore(startdate)))
                && (enddate == null || (!enddate.isBefore(date)));
        return withinDates && isActive() && customer.isActiveOn(date);
    }

    @Override
    public boolean isSuspendedOn(LocalDate date, int timeOfDay) {
        // Any of the agreement's own inactive periods that includes the date and time of day
        // suspends it, whatever the customer's state.
        for(ActiveResourceInactivePeriod p : getInactivePeriods()) {
            if(p.includes(date, timeOfDay)) {
                return true;
            }
        }
        // Otherwise the customer's suspension periods decide
        return customer.isSuspendedOn(date, timeOfDay);
    }

    @Override
    public boolean samePeriod(ServiceAgreement that) {
        // Objects.equals makes two null start dates, or two null end dates, count as equal.
        return Objects.equals(this.startdate, that.getStartDate())
                && Objects.equals(this.enddate, that.getEndDate());
    }

    @Override
    public SortedSet<ActiveResourceInactivePeriod> getInactivePeriods() {
        if(inactivationPeriods == null) {
            inactivationPeriods = ActiveResourceUtil.getInactivePeriods(this);
        }
        return inactivationPeriods;
    }

    @Override
    public GeoLocation getGeoLocation() {
        return getGeoLocationOn(LocalDate.now());
    }

    @Override
    public GeoLocation getGeoLocationOn(LocalDate date){
        // Unlike AbstractPerson, this returns null for a missing or empty location list. It also
        // returns null when the covering period's reason matches no location id, so callers must
        // handle null.
        if(locations == null || locations.isEmpty())
            return null;
        for(ActiveResourceInactivePeriod p : getGeoLocationPeriods()){
            // The first period in sorted order that includes the date decides, and -1 is passed as
            // the time of day.
            if(p.includes(date, -1)){
                return locations.stream().filter(gl -> gl.getId().equals(p.getReason())).findFirst().orElse(null);
            }
        }
        return locations.get(0);
    }

    @Override
    public List<GeoLocation> getGeoLocations(){
        // Returns a copy, so callers cannot change the agreement's list, or null when none was given.
        return locations == null ? null : new ArrayList<>(locations);
    }

    @Override
    public SortedSet<ActiveResourceInactivePeriod> getGeoLocationPeriods(){
        // Computed on first call and cached; nothing in this class resets it.
        if(geolocationPeriods==null){
            geolocationPeriods = GeoLocatedResourceUtil.getAnnotatedPeriods(this);
        }
        return geolocationPeriods;
    }

    @Override
    public String toString() {
        return getDescription();
    }
}

/*
 * Holds one recurring rota visit: its customer, optional service agreement, anchor date, route id,
 * default time window, a sorted property map and a version. The constructor fills the plain fields
 * first. It then copies the properties and writes the anchor date into the copy. Last, it hands
 * itself to RotaUtil to derive the per-weekday deviating windows and then the visit frequency, so
 * every field those calls can reach is already set. Visits sort by start, duration,
 * agreement/customer key and finally version.
 */
package dk.jalrolix.dispatch.rota.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.DeviatingWhen;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Implementation of RotaVisit.
 */
public class RotaVisitImpl implements RotaVisit, Comparable<RotaVisit> {
    private When when;
    private String serviceAgreementId;
    private String customerId;
    private LocalDate anchorDate;
    private String route;
    private Map<String, String> properties = new TreeMap<>();
    private Map<DayOfWeek, DeviatingWhen> deviations;
    private String id;
    private Version version;
    private VisitFrequency frequency;
    private Customer customer;
    private ServiceAgreement serviceAgreement;

    public RotaVisitImpl(String id, Customer customer, ServiceAgreement serviceAgreement, LocalDate anchorDate,
            String route, When when, Map<String, String> properties, Version version) {
        this.id = id;
        this.customer = customer;
        // The customer must be non-null, since its id is read at once; the service agreement, by
        // contrast, may be null and then leaves the agreement id null.
        this.customerId = customer.getId();
        this.serviceAgreement = serviceAgreement;
        this.serviceAgreementId = serviceAgreement != null ? serviceAgreement.getId() : null;

        this.when = when;
        this.anchorDate = anchorDate;
        this.route = route;

        // Copying into a new TreeMap keeps the caller's map untouched and orders keys; a null
        // properties argument throws here.
        this.properties = new TreeMap<>(properties);
        RotaVisitFactory.setAnchorDate(this.properties, anchorDate);

        this.version = version;

        // Runs after when, anchor date and properties are set, because this object itself is
        // passed to RotaUtil; frequency is derived only after the deviations exist.
        deviations = RotaUtil.getWhenDeviation(this, when);

        this.frequency = RotaUtil.getFrequency(this);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public VisitFrequency getFrequency() {
        return frequency;
    }

    @Override
    public String getRoute() {
        return route;
    }

    @Override
    public When when() {
        return when;
    }

    @Override
    public When when(LocalDate date) {
        // Picks the window for the weekday of the date; a weekday with no deviation entry falls
        // back to the default window, e.g. a Tuesday with only Monday deviating returns when().
        DeviatingWhen dw = deviations.get(DayOfWeek.getDayOfWeek(date));
        return dw != null ? dw.getDeviatingWhen() : when;
    }
    
    @Override
    public LocalDate getAnchorDate() {
        return anchorDate;
    }

    @Override
    public Set<DayOfWeek> getDays() {
        // The weekdays are the keys of the deviation map, returned as the map's own key set rather
        // than a copy.
        return deviations.keySet();
    }

    @Override
    public String getCustomerId() {
        return customerId;
    }

    @Override
    public Customer getCustomer() {
        return customer;
    }
    
    @Override
    public ServiceAgreement getServiceAgreement() {
        return serviceAgreement;
    }

    @Override
    public String getServiceAgreementId() {
        return serviceAgreementId;
    }

    @Override
    public int compareTo(RotaVisit visit) {
        // Begin times
        int c = when.getFrom() - visit.when().getFrom();
        if (c != 0)
            return c;

        // Duration
        c = when.getDuration() - visit.when().getDuration();
        if (c != 0)
            return c;

        // Customer and ServiceAgreement id
        String s1 = serviceAgreementId + "#" + customerId;
        String s2 = visit.getServiceAgreementId() + "#" + visit.getCustomerId();
        c = s1.compareTo(s2);
        if (c != 0)
            return c;

        // Only when start, duration and the agreement/customer key all tie does the version order
        // decide.
        return Version.compare(this, visit);
    }
    
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof RotaVisit))
            return false;
        // Equality accepts any RotaVisit and means compareTo returns 0, not that the ids match.
        return compareTo((RotaVisit) other) == 0;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public boolean isDeleted() {
        return version.isDeleted();
    }

    @Override
    public boolean isTentative() {
        return version.isTentative();
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public boolean hasProperty(String key) {
        return properties.containsKey(key);
    }

    @Override
    public List<String> getPropertyKeys() {
        // A new list in the TreeMap's sorted key order, so callers can change it without touching
        // the properties.
        return new ArrayList<>(properties.keySet());
    }
    
    @Override
    public String toString(){
        return version.getState()+": "+when();
    }

    @Override
    public String getSourceId(Class<? extends AbstractResource> type) {
        // Maps a source resource type to the id this visit holds for it; any other type gives
        // null.
        if (ServiceAgreement.class.equals(type)) {
            return serviceAgreementId;
        } else if (Customer.class.equals(type)){
            return customerId;
        } else if (Route.class.equals(type)){
            return route;
        }
        return null;
    }
}

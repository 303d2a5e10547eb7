/*
 * Holds a service visit together with a candidate date, start and route, so the visit can be
 * repositioned without changing the visit itself. setFrom and shift replace when, hasMoved
 * compares it with the visit's own values, and getMovedServiceVisit builds a new calendar-origin
 * visit from the current state. Children come from an optional provider function.
 */
package dk.jalrolix.dispatch.gui.dayroute;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.location.GeoLocated;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.time.WhenDate;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Visit serviceVisit with a new date and time (from) indicated by when
 * The property hasMoved() is false for the first MovedVisit constructed and true in subsequent calls when the MovedVisit
 * is moved
 *
 * @see ServiceVisit
 */
public class MovedVisit implements GeoLocated {
    protected final ServiceVisit visit;
    protected WhenDate when;
    private final String routeId;
    private Function<ServiceVisit, List<ServiceVisit>> childProvider;

    public MovedVisit(ServiceVisit visit) {
        this(visit, visit.when(), visit.getRouteId());
    }

    public MovedVisit(ServiceVisit visit, WhenDate when) {
        this(visit, when, visit.getRouteId());
    }

    public MovedVisit(ServiceVisit visit, WhenDate when, String routeId) {
        this.visit = visit;
        this.when = when;
        this.routeId = routeId;
    }

    /**
     * Copy constructor
     * @param visit the moved visit to copy
     */
    public MovedVisit(MovedVisit visit) {
        this(visit.getVisit(), visit.getWhen(), visit.getRouteId());
        // The provider is carried over so that the copy can still list children; without it,
        // getChildren on the copy returns an empty list.
        this.setChildProvider(visit.childProvider);
    }

    public ServiceVisit getVisit() {
        return visit;
    }

    public ServiceVisit getMovedServiceVisit() {
        return ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, visit, getRouteId(), getWhen(), visit.getProperties());
    }

    public WhenDate getWhen() {
        return when;
    }

    public boolean hasMoved() {
        // Dates are compared with Objects.equals, so two null dates count as unchanged; a
        // different route alone also counts as moved.
        return when.getFrom() != visit.when().getFrom() || !Objects.equals(when.getLocalDate(), visit.when().getLocalDate())
                || !Objects.equals(routeId, visit.getRouteId());
    }

    public void setFrom(int from) {
        // Keeps the current date but takes the duration from the visit, not from the current when.
        this.when = new WhenDate(when.getLocalDate(), from, visit.when().getDuration());
    }

    public void shift(int minutes) {
        // The offset is applied to the visit's own start, so repeated calls do not add up:
        // shift(30) twice on a start of 480 gives 510.
        int from = visit.when().getFrom() + minutes;
        int min = 0;
        // With duration 60 and current start 100, max is 1860, and shift(-200) clamps -100 to 0.
        int max = Math.max(when.getFrom(), 1920 - when.getDuration());
        when = new WhenDate(when.getLocalDate(), Math.min(Math.max(from, min), max), when.getDuration());
    }

    public String getRouteId() {
        return this.routeId;
    }

    public void setChildProvider(Function<ServiceVisit, List<ServiceVisit>> childProvider) {
        this.childProvider = childProvider;
    }

    public List<ServiceVisit> getChildren() {
        if (childProvider != null && ServiceVisitFamilyUtil.isParent(visit)) {
            return this.childProvider.apply(visit);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public GeoLocation getGeoLocation() {
        return this.visit.getGeoLocation();
    }
}

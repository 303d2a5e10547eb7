/*
 * Pairs two service agreements and derives the time limits for travelling by car from the first to
 * the second. The limits use each agreement's default visit hours and a distance that is requested
 * on every call.
 */
package dk.jalrolix.dispatch.planning;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.TransportMode;

import java.util.Optional;

public class TransportAgreement
{
    private ServiceAgreement from, to;
    private GeoDistanceService geoDistanceService;

    public TransportAgreement(ServiceAgreement from, ServiceAgreement to, GeoDistanceService geoDistanceService) {
        this.from = from;
        this.to = to;
        this.geoDistanceService = geoDistanceService;
    }

    public String getId() {
        return from.getId() + "@" + to.getId();
    }

    public ServiceAgreement getFrom() {
        return from;
    }

    public ServiceAgreement getTo() {
        return to;
    }

    public int getLatestStart() {
        return from.getVisitHours().getDefaultHours().getTo();
    }

    public int getEarliestStart() {
        return from.getVisitHours().getDefaultHours().getFrom();
    }

    /**
     * The trip cannot end before the start window opens plus the drive, nor before the target
     * opens. With a start of 480 and a 25 minute drive, a target opening at 540 gives 540, while a
     * target opening at 480 gives 505.
     */
    public int getEarliestEnd() {
        return Math.max(getEarliestStart() + getDuration(), to.getVisitHours().getDefaultHours().getFrom());
    }

    public int getLatestEnd() {
        return to.getVisitHours().getDefaultHours().getTo();
    }

    public GeoDistance getDistance() {
        // An agreement without its own location falls back to its customer's location.
        var gFrom = Optional.ofNullable(from.getGeoLocation()).orElse(from.getCustomer().getGeoLocation());
        var gTo = Optional.ofNullable(to.getGeoLocation()).orElse(to.getCustomer().getGeoLocation());
        var distance = geoDistanceService.requestDistance(gFrom.getId(), gTo.getId(), TransportMode.Car);
        return distance;
    }

    public int getDuration() {
        // The car duration is divided by 60 and rounded half up, so 1530 becomes 26.
        return (int) Math.round(getDistance().getDuration(TransportMode.Car) / 60.0);
    }
}

/*
 * Transport-route utility over MovedVisit entries. It identifies each entry by its visit's id,
 * uses each entry's displayed time, and breaks ordering ties with a comparator built from the
 * current visit list. The distance and time queries go through WebClient.requestSwingAsync, each
 * with a substitute value: a bee-line distance, an unknown distance, or 0 minutes.
 */
package dk.jalrolix.dispatch.gui.dayroute.visit;

import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.dayroute.TimedResourceComparator;
import dk.jalrolix.dispatch.gui.dayroute.MovedVisit;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.GeoDistanceFactory;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.TransportRouteUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.web.WebClient;

import java.util.Collection;
import java.util.stream.Collectors;

// populated with DisplayedVisits
public class DisplayedVisitTransportRouteUtil extends TransportRouteUtil<MovedVisit> {

    /**
     * Rebuilt by every setVisits call; compare needs it, so setVisits must run before any
     * comparison.
     */
    private TimedResourceComparator comparator;

    public DisplayedVisitTransportRouteUtil(GeoDistanceService distanceService, PropertyService propertyService) {
        super(distanceService, propertyService, MovedVisit::getVisit);
    }

    @Override
    public boolean match(MovedVisit v, String id) {
        // A child visit also matches its parent's id, so a lookup by a parent's id matches its
        // children as well.
        return id.equals(getId(v))
            || ServiceVisitFamilyUtil.isChild(v.getVisit()) && id.equals(ServiceVisitFamilyUtil.getParentId(v.getVisit()));
    }

    @Override
    public void setVisits(Collection<? extends MovedVisit> visits) {
        // Built before super.setVisits, so the comparator already covers the new list when the
        // list is stored.
        comparator = new TimedResourceComparator(visits.stream().map(MovedVisit::getVisit).collect(Collectors.toList()));
        super.setVisits(visits);
    }

    @Override
    protected int compare(MovedVisit mv1, MovedVisit mv2) {
        var i = super.compare(mv1, mv2);
        // Falls back to the comparator only when the superclass ordering ties.
        return i != 0 ? i : comparator.compare(mv1.getVisit(), mv2.getVisit());
    }

    @Override
    public When getWhen(MovedVisit r) {
        return r.getWhen();
    }

    @Override
    public String getId(MovedVisit r) {
        return r.getVisit().getId();
    }

    @Override
    protected GeoDistance getTransport(GeoLocation from, GeoLocation to) {
        // The straight-line distance between the two points is the substitute value here.
        return WebClient.requestSwingAsync(() -> super.getTransport(from, to),
                GeoDistanceFactory.createBeeLine(from, to));
    }

    @Override
    public GeoDistance getTransportBefore(String id) {
        return WebClient.requestSwingAsync(() -> super.getTransportBefore(id),
                GeoDistanceFactory.createUnknown("", ""));
    }

    @Override
    public GeoDistance getTransportAfter(String id) {
        return WebClient.requestSwingAsync(() -> super.getTransportAfter(id),
                GeoDistanceFactory.createUnknown("", ""));
    }

    @Override
    public int getTransportTimeBefore(String id) {
        // 0 minutes is the substitute value for both time queries.
        return WebClient.requestSwingAsync(() -> super.getTransportTimeBefore(id), 0);
    }

    @Override
    public int getTransportTimeAfter(String id) {
        return WebClient.requestSwingAsync(() -> super.getTransportTimeAfter(id), 0);
    }

}

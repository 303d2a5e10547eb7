/*
 * Adapts TransportRouteUtil to service visits with an identity mapping. A visit's time comes from
 * when() and its id from getId, and visits are ordered by a TimedResourceComparator built from the
 * visit set.
 */
package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.dayroute.TimedResourceComparator;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.location.TransportRouteUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.time.When;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class TransportServiceVisitUtil extends TransportRouteUtil<ServiceVisit> {

    /**
     * Created in setVisits, so compare needs setVisits to have run first.
     */
    private TimedResourceComparator comparator;

    public TransportServiceVisitUtil(GeoDistanceService distanceService,
            PropertyService propertyService) {
        super(distanceService, propertyService, Function.identity());
    }

    /**
     * Returns a new instance with the same services, the given transport mode and the given
     * visits, leaving this one unchanged.
     */
    public TransportServiceVisitUtil getInstance(TransportMode transportMode, List<ServiceVisit> list) {
        TransportServiceVisitUtil u = new TransportServiceVisitUtil(distanceService, propertyService);
        u.setTransportMode(transportMode);
        u.setVisits(list);
        return u;
    }

    @Override
    public boolean match(ServiceVisit v, String id) {
        // Matches on the visit's own id, or, for a child visit, on its parent's id (&& binds
        // before ||).
        return id.equals(getId(v)) || ServiceVisitFamilyUtil.isChild(v) && id.equals(ServiceVisitFamilyUtil.getParentId(v));
    }

    @Override
    protected void setVisits(Collection<? extends ServiceVisit> visits) {
        // Replaced before the parent stores the visits, so compare always uses a comparator built
        // from the same visit set.
        this.comparator = new TimedResourceComparator(visits);
        super.setVisits(visits);
    }

    @Override
    protected int compare(ServiceVisit v1, ServiceVisit v2) {
        return comparator.compare(v1, v2);
    }

    @Override
    public When getWhen(ServiceVisit r) {
        return r.when();
    }

    @Override
    public String getId(ServiceVisit r) {
        return r.getId();
    }
}

package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.GeoDistanceFactory;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoDistanceUtil;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;
import java.util.Set;

/**
 * Resource service for GeoDistance. It creates a distance on demand when none is stored and,
 * through the CalculateGeoDistanceEventRule it creates and registers in activate, asks for routing
 * of stale or failed transport modes. getResource falls back to getDistance for ids of the form
 * from@to, and requestDistance uses the same path for a single mode.
 */
public class GeoDistanceServiceImpl extends AbstractResourceService<GeoDistance> implements GeoDistanceService {

    private GeoLocationService locationService;
    private CalculateGeoDistanceEventRule calculateGeoDistanceEventRule;

    /**
     * Must be called before any lookup, because getDistance needs both locationService and the
     * event rule set up here.
     */
    public void activate(GeoLocationService locationService, ResourceStorageCache<GeoDistance> storage, PropertyService propertyService) {
        super.activate(storage, propertyService);
        this.locationService = locationService;
        calculateGeoDistanceEventRule = new CalculateGeoDistanceEventRule(propertyService, locationService, this);
        addResourceEventRule(calculateGeoDistanceEventRule);
    }

    @Override
    public GeoDistance getResource(String id, ResourceBranchFilter branch) {
        GeoDistance d = super.getResource(id, branch);
        // An id not in storage that contains "@" is taken as from@to. For example, "a@b" gives a
        // car distance from "a" to "b"; any parts after a second "@" are ignored.
        if (d == null && id.contains("@")) {
            String[] ids = id.split("@");
            return getDistance(ids[0], ids[1], Set.of(TransportMode.Car));
        }
        return d;
    }

    @Override
    public GeoDistance requestDistance(String from, String to, TransportMode transportMode) {
        return getDistance(from, to, Set.of(transportMode));
    }

    /**
     * A distance from a location to itself is a no-distance result with no storage access. If
     * nothing is stored, a bee-line distance is built, or an unknown one when either location is
     * missing or invalid.
     */
    private GeoDistance getDistance(String from, String to, Set<TransportMode> transportModes) {
        if (from.equals(to)) {
            return GeoDistanceFactory.createNoDistance(from, to);
        }
        String id = GeoDistanceFactory.getComposedId(from, to);
        GeoDistance distance = super.getResource(id, ResourceBranchFilter.trunk);
        if (distance == null) {
            GeoLocation gFrom = locationService.getResource(from);
            GeoLocation gTo = locationService.getResource(to);
            if (!GeoDistanceUtil.validLocations(gFrom, gTo)) {
                return GeoDistanceFactory.createUnknown(from, to);
            } else {
                // The bee-line is not stored here; checkDistance writes it as a new version when a
                // mode needs routing.
                distance = GeoDistanceFactory.createBeeLine(gFrom, gTo);

            }
        }
        // When checkDistance wrote a request, the stored trunk version is read again so the caller
        // sees the persisted state; otherwise the in-memory distance is returned as it is.
        if (calculateGeoDistanceEventRule.checkDistance(distance, transportModes)) {
            return super.getResource(id, ResourceBranchFilter.trunk);
        } else {
            return distance;
        }
    }

    @Override
    public GeoDistance getResourceUpdateInstance(GeoDistance model, Map<String, String> properties, Version v) {
        return GeoDistanceFactory.createNewVersion(model, properties, v);
    }
}

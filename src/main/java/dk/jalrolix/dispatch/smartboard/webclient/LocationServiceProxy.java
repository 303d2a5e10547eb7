package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

public class LocationServiceProxy extends GenericServiceProxy<Location> implements LocationService {

    public LocationServiceProxy(String host, ResourceJSONUtil<Location> util, GeoLocationServiceProxy gls) {
        super(host, util);
        gls.resourceUpdated().addRefreshHandler((source, event) -> {
            VersionRefreshResourceEvent e = (VersionRefreshResourceEvent) event;
            for (Location c : getResources(null, -1, null)) {
                GeoLocation gl = c.getGeoLocation();
                // Matching is by geo-location id, not by object identity, and locations without a
                // geo-location are skipped.
                if (gl != null && gl.getId().equals(((GeoLocation) e.getUpdated()).getId())) {
                    clearCache(c, ResourceBranchFilter.trunk);
                    // The location is fetched again right after it is cleared, and the returned
                    // value is discarded.
                    getResource(c.getId());
                }
            }
        });
        resourceUpdated.addRefreshHandler((source, event) -> {
            VersionRefreshResourceEvent e = (VersionRefreshResourceEvent) event;
            GeoLocation gl = ((Location) e.getUpdated()).getGeoLocation();
            if (gl != null) {
                gls.cache(gl);
            }
        });
    }

    @Override
    public Class<? extends AbstractResource> getResourceType() {
        return Location.class;
    }

}

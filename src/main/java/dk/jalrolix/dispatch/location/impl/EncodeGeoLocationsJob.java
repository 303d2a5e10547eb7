/*
 * Scheduled tenant job that looks up the GeoLocationService, streams the locations matched by a
 * filter on the encodingRequested property, keeps those whose isGeocodingRequested is true, and
 * asks for geocoding of each one's written address.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.management.JobResourceServiceManager;
import dk.jalrolix.dispatch.management.jobs.TenantJob;
import dk.jalrolix.dispatch.resource.ResourceFilter;

import java.util.stream.Stream;

/**
 * Quartz job for encoding GeoLocations
 */
public class EncodeGeoLocationsJob extends TenantJob {

    @Override
    public void execute(JobResourceServiceManager serviceProvider) {
        GeoLocationService geoLocationService = serviceProvider.getService(GeoLocationService.class);
        ResourceFilter filter = geoLocationService.registerPropertyResourceFilter("encodingRequested");

        // The try-with-resources closes the resource stream even if a request throws partway
        // through.
        try (Stream<GeoLocation> resourceStream = geoLocationService.getResourcesAsStream(filter)) {
            resourceStream
                    .filter(GeoLocation::isGeocodingRequested)
                    .forEach(gl -> geoLocationService.requestGeoEncoding(gl.getId(), gl.getWrittenAddress()));
        }
    }
}

/*
 * Manages stored geo locations and turns written addresses into positions through an encoding
 * client. activate must run first: it sets up the client factory and, unless geocoding is switched
 * off in the server configuration, registers a consumer that keeps the latest client. Each request
 * marks the stored location with the pending address and calls the client; a result is written as
 * a new version that clears the mark, and a set of in-flight ids allows one request per id.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationEncodingClient;
import dk.jalrolix.dispatch.location.GeoLocationEncodingClientFactory;
import dk.jalrolix.dispatch.location.GeoLocationFactory;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.management.jobs.TenantJobDescription;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * Implementation of the GeoLocationService
 * 
 */
public class GeoLocationServiceImpl extends AbstractResourceService<GeoLocation> implements GeoLocationService {
	
	private static final String GEO_ENCODING_DISABLED = "geoCodingDisabled";
	private GeoLocationEncodingClient geoClient;
	/**
	 * Holds the ids with a request in flight; every access synchronizes on the set itself, since
	 * completion callbacks may run on another thread.
	 */
	private Set<String> requestsEncode = new HashSet<>();
	private GeoLocationEncodingClientFactory encodingClientFactory;

	public void activate(ResourcesStorageInterface<GeoLocation> locationStorage,
			PropertyService propertyService, PropertyUtils propertyUtils) {
		super.activate(locationStorage, propertyService);
		encodingClientFactory = new GeoLocationEncodingClientFactory(propertyService);

		PropertySet configurationPropertySet = propertyService.getResource("serverconfiguration");
		String geoCodingDisabled = configurationPropertySet.getProperty(GEO_ENCODING_DISABLED);
		// parseBoolean accepts only true, in any letter case; a missing property reads as false
		// and leaves geocoding on. When geocoding is disabled, geoClient stays null and every
		// request completes with null.
		if(Boolean.parseBoolean(geoCodingDisabled)) {
			log.log(Level.WARNING, "GeoCoding disabled. "+GEO_ENCODING_DISABLED +"="+geoCodingDisabled);
		} else {
			encodingClientFactory.addClientConsumer(cl -> geoClient = cl);
		}
	}
	
	@Override
	public void setGeoLocationEncodingClient(String dawa, Supplier<GeoLocationEncodingClient> factory) {
		encodingClientFactory.setGeoLocationEncodingClient(dawa, factory);
	}

	@Override
	public Collection<TenantJobDescription> getTenantJobs() {
		LinkedList<TenantJobDescription> jobs = new LinkedList<>(super.getTenantJobs());
		jobs.add(new EncodeGeoLocationsJobDescription(propertyService, this));
		return jobs;
	}

	@Override
	public CompletableFuture<GeoLocation> requestGeoEncoding(String id, String address) {
		// Blank addresses and ids already in flight get an already completed null future, and the
		// client is not called.
		if (address.isBlank()) return CompletableFuture.completedFuture(null);
		synchronized (requestsEncode) {
			if (requestsEncode.contains(id)) return CompletableFuture.completedFuture(null);
			requestsEncode.add(id);
		}
		GeoLocation gl = getResource(id);
		if(gl!= null) {
			// Records the pending address on an existing location as a new version by the service
			// user; getWrittenAddress falls back to this property.
			setResourceProperty(gl.getId(), "encodingRequested", address, getVersionModifierFactory().getVersionModifier(gl, Version.Users.service));
		}
		if (geoClient != null) {
			// The returned future is the one from whenComplete, so callers see the client's result
			// or failure only after the bookkeeping below has run.
			return geoClient.requestGeoEncoding(id, address).whenComplete((g,e) -> {
				if(e!= null) {
					log.log(Level.WARNING, "GeoCoding failed, message="+e.getMessage());
				}
				if(g!= null) {
					geoEncodingCompleted(g);
				} else {
					synchronized (requestsEncode) {
						requestsEncode.remove(id);
					}
				}
			});
		} 
		else {
			synchronized (requestsEncode) {
				requestsEncode.remove(id);
			}
			return CompletableFuture.completedFuture(null);
		}
	}

	private void geoEncodingCompleted(GeoLocation geoLocation) {
		GeoLocation current = getResource(geoLocation.getId());
		// Bases the new version on the stored location when one exists, otherwise on the encoding
		// result.
		VersionModifier vm = getVersionModifierFactory().getVersionModifier(current != null ? current : geoLocation, Version.Users.service);
		
		Map<String,String> prop = new TreeMap<String,String>(); 
		// Sets encodingRequested to null in the new version's properties, in place of the pending
		// address.
		prop.put("encodingRequested", null);

		GeoLocation gl = GeoLocationFactory.createGeoLocation(geoLocation.getId(), geoLocation.getWrittenAddress(), geoLocation.getGeoLocatedAddress(), geoLocation.getPosition(), prop, geoLocation.getVersion());
		setResource(gl, vm);
		
		// The id is freed only after storing, so a second request for it made in the meantime is
		// turned away with null.
		synchronized (requestsEncode) {
			requestsEncode.remove(geoLocation.getId());
		}
	}

	@Override
	public GeoLocation getResourceUpdateInstance(GeoLocation model, Map<String,String> properties, Version v) {
		// The written address is not passed separately, so it carries over only if the new
		// properties include writtenAddress.
		return GeoLocationFactory.createGeoLocation(model.getId(), model.getGeoLocatedAddress(), model.getPosition(), properties, v);
	}

}

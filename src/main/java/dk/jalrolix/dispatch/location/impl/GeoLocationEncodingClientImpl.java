/*
 * Runs geocoding requests off the caller's thread: each call returns an incomplete future at once
 * and submits the subclass's handleRequest to an executor created for this instance from the
 * tenant id and the concrete class name. The future completes with the result, or exceptionally
 * with whatever handleRequest threw.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationEncodingClient;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.util.TenantExecutors;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Wraps the calls to the webservice in a single threadpool.
 *
 */
public abstract class GeoLocationEncodingClientImpl implements GeoLocationEncodingClient {
	
	private ExecutorService fixedPool;
	
	protected abstract GeoLocation handleRequest(String id, String adr) throws Exception;
	
	public GeoLocationEncodingClientImpl(PropertyService propertyService) {
		fixedPool = TenantExecutors.newSingleThreadScheduledExecutor(propertyService.getTenantId(), getClass().getSimpleName());
	}

	@Override
	public CompletableFuture<GeoLocation> requestGeoEncoding(String id, String adr) {
		CompletableFuture<GeoLocation> completableFuture = new CompletableFuture<GeoLocation>();
		fixedPool.submit(()-> {
			try { 
				completableFuture.complete(handleRequest(id, adr)); 
			}
			catch (Exception e){
				completableFuture.completeExceptionally(e);	
			}
		});
		return completableFuture; 
	}

}

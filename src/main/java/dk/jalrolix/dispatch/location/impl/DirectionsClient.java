/*
 * Base class for routing clients bound to one TransportMode. Subclasses implement the single-leg
 * and waypoint-list lookups, and this class runs each request on a single-thread executor tied to
 * the tenant, so one client's requests run one at a time in the order they were submitted. The
 * results come back as CompletableFutures: an exception from a subclass becomes an exceptional
 * completion instead of being thrown to the caller.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.Transport;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.util.TenantExecutors;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

public abstract class DirectionsClient {

    protected final Logger log;
    private ExecutorService fixedPool;
    private TransportMode transportMode;

    protected abstract List<Transport> handleRequest(List<GeoLocation> waypoints) throws Exception;

    protected abstract Transport handleSingleRequest(GeoLocation from, GeoLocation to) throws Exception;

    public DirectionsClient(PropertyService propertyService, TransportMode transportMode) {
        // The logger name ends with the mode, so log output from each client can be told apart.
        this.log = Logger.getLogger(getClass().getName() + "." + transportMode);
        this.transportMode = transportMode;
        this.fixedPool = TenantExecutors.newSingleThreadScheduledExecutor(propertyService.getTenantId(), getClass().getSimpleName());
    }

    public TransportMode getTransportMode() {
        return transportMode;
    }

    /**
     * Returns at once. The future completes on the client's own thread with the routed Transport
     * or with the exception from handleSingleRequest.
     */
    public CompletableFuture<Transport> requestDistance(GeoLocation from, GeoLocation to) {
        CompletableFuture<Transport> completableFuture = new CompletableFuture<>();
        fixedPool.submit(() -> {
            try {
                completableFuture.complete(handleSingleRequest(from, to));
            } catch (Exception e) {
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    /**
     * Same pattern as the single request, but for a list of waypoints, with one Transport per
     * result entry as built by handleRequest.
     */
    public CompletableFuture<List<Transport>> requestDistance(List<GeoLocation> waypoints) {
        CompletableFuture<List<Transport>> completableFuture = new CompletableFuture<>();
        fixedPool.submit(() -> {
            try {
                completableFuture.complete(handleRequest(waypoints));
            } catch (Exception e) {
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }
}

/*
 * Keeps the per-mode routing results of GeoDistance resources current by calling a routing server
 * set up for each TransportMode. The constructor builds one DirectionsClient for each mode that
 * has a server URL. checkDistance marks stale or failed modes with an update-request status and
 * stores that on the distance. handle reacts to GeoDistance update events: it resolves both
 * GeoLocations and passes the modes GeoDistanceUtil reports as requested to requestWaypoints.
 * requestWaypoints runs one asynchronous request per mode, waits for all of them through
 * getAllTransportCompletableFutures, and writes a new GeoDistance version against the version it
 * started from.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.GeoDistanceFactory;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoDistanceUtil;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.Transport;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.location.TransportStatus;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.location.google.GoogleDirectionsClient;
import dk.jalrolix.dispatch.location.osm.osrm.OsrmDirectionsClient;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CalculateGeoDistanceEventRule extends AbstractResourceEventRule {

    protected final Logger log = Logger.getLogger(getClass().getName());

    private final PropertyService propertyService;
    private final GeoLocationService locationService;
    private final GeoDistanceService geoDistanceService;
    /**
     * Backed by the serverconfiguration property geoDistanceResetAutoRequest, which defaults to
     * true; enabled() reads it through get() on every call.
     */
    private final PropertySetValueMonitor<Boolean> autoRequest;
    /**
     * Holds only modes that have a configured client, so handle and requestWaypoints never request
     * routes for any other mode.
     */
    private final Map<TransportMode, DirectionsClient> directionsClients;
    /**
     * Used only by checkDistance, to get the list of supported modes.
     */
    private final TransportUtil transportUtil;

    public CalculateGeoDistanceEventRule(PropertyService propertyService, GeoLocationService locationService, GeoDistanceService geoDistanceService) {
        this.propertyService = propertyService;
        this.locationService = locationService;
        this.geoDistanceService = geoDistanceService;
        this.autoRequest = PropertySetValueMonitor.getBooleanValueMonitor(propertyService, "serverconfiguration", "geoDistanceResetAutoRequest", true);
        this.transportUtil = new TransportUtil(geoDistanceService, propertyService);

        // The clients are created once here and this map is not rebuilt later.
        this.directionsClients = getDirectionClients();
    }

    /**
     * Reads the routing properties from the environment and turns them into one client per mode
     * that has a URL; the server type defaults to "osrm".
     */
    private Map<TransportMode, DirectionsClient> getDirectionClients() {
        String serverType = propertyService.getEnvironmentPropertyUtils().getString("dk.jalrolix.dispatch.location.routing.type", "osrm");
        String serverUrlCar = propertyService.getEnvironmentPropertyUtils().getString("dk.jalrolix.dispatch.location.routing.server.car", null);
        int osrmServerVersion;

        // A car-specific URL selects OSRM protocol version 5; without one, the generic
        // routing.server URL is used with version 4. Bike and foot have no fallback URL.
        if (serverUrlCar != null) {
            osrmServerVersion = 5;
        } else {
            serverUrlCar = propertyService.getEnvironmentPropertyUtils().getString("dk.jalrolix.dispatch.location.routing.server", null);
            osrmServerVersion = 4;
        }

        // Each mode is put in once, so the toMap collector below never meets a duplicate key.
        Map<TransportMode, String> urls = new TreeMap<>();
        urls.put(TransportMode.Car, serverUrlCar);
        urls.put(TransportMode.Bike, propertyService.getEnvironmentPropertyUtils().getString("dk.jalrolix.dispatch.location.routing.server.bike", null));
        urls.put(TransportMode.Walking, propertyService.getEnvironmentPropertyUtils().getString("dk.jalrolix.dispatch.location.routing.server.foot", null));

        // Null clients come from modes without a URL or from an unknown server type, and are
        // dropped here; the map then contains only modes that can be routed.
        Map<TransportMode, DirectionsClient> directionsClients = urls.entrySet().stream()
                .map(e -> createDirectionsClient(e.getKey(), e.getValue(), serverType, osrmServerVersion))
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(DirectionsClient::getTransportMode, Function.identity()));

        return directionsClients;
    }

    /**
     * Returns null when the URL is null, or when the server type is neither "osrm" nor "google".
     * The "google" client does not receive the URL, but it is still built only when a URL is set
     * for that mode.
     */
    private DirectionsClient createDirectionsClient(TransportMode transportMode, String clientUrl, String serverType, int osrmServerVersion) {
        DirectionsClient directionsClient = null;
        if (clientUrl != null) {
            if (serverType.compareTo("osrm") == 0) {
                directionsClient = new OsrmDirectionsClient(clientUrl, transportMode, osrmServerVersion, propertyService);
            } else if (serverType.compareTo("google") == 0) {
                directionsClient = new GoogleDirectionsClient(transportMode, propertyService);
            }
        }

        return directionsClient;
    }

    @Override
    public boolean enabled() {
        return autoRequest.get();
    }

    @Override
    public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
        // Registers one handler for GeoDistance resources; the source argument is ignored and only
        // the update event is passed on.
        return List.of(
                new DefaultResourceEventRuleHandler<>(GeoDistance.class, (source, event) -> handle(event))
        );
    }

    /**
     * Works on the updated version in the event. Transports are looked up only for modes that have
     * a client.
     */
    private void handle(VersionUpdateEvent<GeoDistance> e) {
        GeoDistance current = e.getUpdated();
        Map<TransportMode, Transport> transports = GeoDistanceUtil.getTransports(current, directionsClients.keySet());
        Set<TransportMode> transportsToUpdate = GeoDistanceUtil.getRequested(transports);
        // When no mode is requested, the two locations are never loaded.
        if (!transportsToUpdate.isEmpty()) {
            GeoLocation gFrom = locationService.getResource(current.getFrom());
            GeoLocation gTo = locationService.getResource(current.getTo());
            // Invalid or missing locations skip routing, so the requested status is left as it is.
            if (GeoDistanceUtil.validLocations(gFrom, gTo)) {
                requestWaypoints(current, gFrom, gTo, transportsToUpdate);
            }
        }
    }

    /**
     * Starts one request per mode and, once every request has finished, stores the combined
     * results as a new version of current.
     */
    private void requestWaypoints(GeoDistance current, GeoLocation from, GeoLocation to, Set<TransportMode> transportsToUpdate) {
        // Modes without a client are silently left out of the request set.
        Map<TransportMode, CompletableFuture<Transport>> allFutures = transportsToUpdate.stream()
                .filter(mode -> directionsClients.containsKey(mode))
                .collect(Collectors.toMap(Function.identity(), mode -> directionsClients.get(mode).requestDistance(from, to)));

        if (!allFutures.isEmpty()) {
            Map<TransportMode, Transport> newTransports = new HashMap<>();
            CompletableFuture<Map<TransportMode, Transport>> allTransportCompletableFutures = getAllTransportCompletableFutures(allFutures);
            allTransportCompletableFutures.exceptionally(ex -> {
                return null;
            });
            // Runs on whichever client thread finishes last. The map passed in holds one entry per
            // requested mode, and a null value marks a failed request.
            allTransportCompletableFutures.thenAccept(result -> {
                result.forEach((mode, transport) -> {
                    if (transport != null) {
                        newTransports.put(mode, transport);
                    } else {
                        Transport old = current.getTransport(mode);
                        newTransports.put(mode, new Transport(old.getMode(), old.getDistance(), old.getDuration(), old.getQuality(), TransportStatus.UPDATE_FAILED));
                    }
                });

                GeoDistance newGeoDistance = GeoDistanceFactory.createWithNewTransports(current, newTransports);
                // Writes against the version the routing started from. A VersionException means the resource
                // changed meanwhile; the new results are then dropped and only logged.
                VersionModifier vm = geoDistanceService.getVersionModifierFactory().getVersionModifier(current, Version.Users.service);
                vm.setPropagateException(true);
                try {
                    geoDistanceService.setResource(newGeoDistance, vm);
                } catch (VersionException ex) {
                    log.log(Level.INFO, "Distance updated by someone else, id=" + current.getId() + " version=" + current.getVersion().getId());
                }
            });
        }
    }

    /**
     * Merges per-mode futures into one future of a mode-to-transport map. A future that fails
     * contributes null for its mode, so the merged future only ever completes normally. With three
     * modes, the third completion makes the map size 3 and completes the result. Callers pass a
     * non-empty map, because an empty one registers no callbacks and leaves the returned future
     * incomplete.
     */
    public CompletableFuture<Map<TransportMode, Transport>> getAllTransportCompletableFutures(Map<TransportMode, CompletableFuture<Transport>> futures) {
        CompletableFuture<Map<TransportMode, Transport>> allFutures = new CompletableFuture<>();
        // failed requests are stored as null values, so the map must accept nulls
        Map<TransportMode, Transport> result = Collections.synchronizedMap(new HashMap<>());
        // Captured once; the keys are distinct, so the result size reaches this count only after
        // every future has reported.
        int modes = futures.size();

        futures.forEach((mode, future) -> future.whenComplete((transport, ex) -> {
            result.put(mode, transport);

            // Completions may happen on different client threads. If two of them both see the full
            // size, the second complete call has no effect.
            if (modes == result.size()) {
                allFutures.complete(result);
            }
        }));

        return allFutures;
    }

    /**
     * Returns true when some mode needed an update and an update-request status was written or
     * attempted, even if the write then lost to a concurrent change. Returns false when nothing
     * needed updating. Only the modes in checkTransportModes are judged stale, but failed modes of
     * any supported mode are always included.
     */
    public boolean checkDistance(GeoDistance distance, Set<TransportMode> checkTransportModes) {
        Map<TransportMode, Transport> transports = GeoDistanceUtil.getTransports(distance, transportUtil.getSupportedTransportationModes());
        Map<TransportMode, Transport> newChecks = transports.entrySet().stream().filter(e -> checkTransportModes.contains(e.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Set<TransportMode> transportsToUpdate = new TreeSet<>();
        transportsToUpdate.addAll(GeoDistanceUtil.getTransportsToUpdate(newChecks));
        //ensure failed to update getTransports are checked every time, whether they are in the requested set or not
        transportsToUpdate.addAll(GeoDistanceUtil.getTransportsFailed(transports));
        if (!transportsToUpdate.isEmpty()) {
            // Sets the update-request status on the chosen modes. The result is encoded into
            // resource properties below.
            Map<TransportMode, Transport> transportsUpdated = GeoDistanceUtil.setTransportStatusUpdateRequest(transports, transportsToUpdate);
            try {
                VersionModifier vm = geoDistanceService.getVersionModifierFactory().getVersionModifier(distance, Version.Users.service);
                vm.setPropagateException(true);
                Map<String, String> propertyUpdate = GeoDistanceFactory.encodeTransports(transportsUpdated);
                // A null version means this distance has never been stored, for example a bee-line
                // built by the service, so a whole new version is written. Otherwise only the
                // encoded transport properties are added to the stored resource.
                if (distance.getVersion().isNull()) {
                    GeoDistance updated = GeoDistanceFactory.createNewVersion(distance, propertyUpdate, distance.getVersion());
                    geoDistanceService.setResource(updated, vm);
                } else {
                    geoDistanceService.addResourceProperties(distance.getId(), propertyUpdate, vm);
                }
            } catch (VersionException ex) {
                GeoDistance blocking = VersionException.getResource(ex, GeoDistance.class);
                if (blocking != null) {
                    if (distance.getVersion().isNull()) {
                        log.log(Level.INFO, "Distance created by someone else, id=" + blocking.getId() + " version=" + blocking.getVersion().getId());
                    } else {
                        log.log(Level.INFO, "Distance requested by someone else, id=" + blocking.getId() + " version=" + blocking.getVersion().getId());
                    }
                }
            }
            return true;
        }
        return false;
    }

}

/*
 * Serves GeoLocation resources through the generic web proxy and sends geo-encoding requests to an
 * encoding client managed by a factory built from the property service. The constructor registers
 * a consumer with the factory, which stores the current client in this proxy. requestGeoEncoding
 * then forwards each request to that stored client.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationEncodingClient;
import dk.jalrolix.dispatch.location.GeoLocationEncodingClientFactory;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.web.WebClient;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public class GeoLocationServiceProxy extends GenericServiceProxy<GeoLocation> implements GeoLocationService, WebClient {

    /**
     * Holds the client most recently pushed by the factory, read on every encoding request.
     */
    private GeoLocationEncodingClient geoClient;
    private GeoLocationEncodingClientFactory encodingClientFactory;

    public GeoLocationServiceProxy(String host, ResourceJSONUtil<GeoLocation> util, PropertyService propertyService) {
        super(host, util);
        encodingClientFactory = new GeoLocationEncodingClientFactory(propertyService);
        // geoClient is set only when the factory invokes this consumer. It is replaced each time
        // the factory supplies a new client.
        encodingClientFactory.addClientConsumer(cl -> this.geoClient = cl);
    }

    /**
     * Passes the name and supplier to the factory unchanged; a resulting client reaches this proxy
     * only through the consumer registered in the constructor.
     */
    public void setGeoLocationEncodingClient(String dawa, Supplier<GeoLocationEncodingClient> factory) {
        encodingClientFactory.setGeoLocationEncodingClient(dawa, factory);
    }

    @Override
    public Class<? extends AbstractResource> getResourceType() {
        // Matches the generic type argument, so the resource type and the JSON utility's type
        // agree.
        return GeoLocation.class;
    }

    @Override
    public CompletableFuture<GeoLocation> requestGeoEncoding(String id, String address) {
        // Delegates to whichever client the factory last supplied, and returns that client's own
        // future.
        return geoClient.requestGeoEncoding(id, address);
    }

}

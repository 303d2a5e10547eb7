/*
 * Chooses the geocoding client named by the "geoencoding" parameter of the extendedTransport
 * feature, which defaults to dawa. Consumers get a newly built client whenever the monitored
 * method triggers its callback. Factories for other methods can be registered at runtime.
 */
package dk.jalrolix.dispatch.location;

import dk.jalrolix.dispatch.location.google.DawaGeoEncodingClient;
import dk.jalrolix.dispatch.location.google.GoogleGeoEncodingClient;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class GeoLocationEncodingClientFactory {
    
    public static final String GEOENCODING = "geoencoding";
    public static final String DAWA = "dawa";
    public static final String GOOGLE = "google";

    private PropertyService propertyService;

    /**
     * Returns the address pattern for the selected method: dawa expects two comma-separated parts,
     * as in "Street 1,Town", and any other method expects three.
     */
    public static String getEncodedFormat(PropertyService propertyService) {
        String method = propertyService.getFeatureMonitor("extendedTransport").getStringParameter(GEOENCODING, DAWA).get();
        if (DAWA.equals(method)) {
            return ".+,.+";
        } else {
            return ".+,.+,.+";
        }
    }

    /**
     * Method name to client supplier; each callback builds a new client through its supplier.
     */
    private Map<String,Supplier<GeoLocationEncodingClient>> clientFactory = new HashMap<>();
    private PropertySetValueMonitor<String> methodMonitor;

    public GeoLocationEncodingClientFactory(PropertyService propertyService) {
        this.propertyService = propertyService;
        clientFactory.put(GOOGLE, () -> new GoogleGeoEncodingClient(propertyService));
        clientFactory.put(DAWA, () -> new DawaGeoEncodingClient(propertyService));

    }

    /**
     * Assigns methodMonitor, so it must run before setGeoLocationEncodingClient, which reads it.
     */
    public void addClientConsumer(Consumer<GeoLocationEncodingClient> consumer) {
        methodMonitor = propertyService.getFeatureMonitor("extendedTransport").getStringParameterMonitor(GEOENCODING,DAWA);
        methodMonitor.setAndFireCallback(method -> consumer.accept(getGeoLocationEncodingClient(method)));
    }

    private GeoLocationEncodingClient getGeoLocationEncodingClient(String method) {
        // An unregistered method name yields null, and that null is what the consumer receives.
        return Optional.ofNullable(clientFactory.get(method)).map(Supplier::get).orElse(null);
    }

    public void setGeoLocationEncodingClient(String method, Supplier<GeoLocationEncodingClient> factory) {
        clientFactory.put(method,factory);
        // Re-triggers the callback only when the replaced method is the one selected now, so
        // consumers switch to the new factory at once.
        if(method.equals(methodMonitor.getValue())){            
            methodMonitor.triggerCallback();           
        }
    }


}

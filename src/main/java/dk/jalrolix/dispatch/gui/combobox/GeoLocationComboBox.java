/*
 * Lists the geo locations of a single located resource, shown by their geocoded address, with no
 * resource service, no refresh handler and no group filtering.
 */
package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoLocatedResource;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class GeoLocationComboBox extends ResourceComboBox<GeoLocation> {

    private GeoLocatedResource resource;

    /**
     * Attribute that supplies each location's address as its display and sort text.
     */
    private static class GeoLocationAdress extends AbstractResourceAttribute<GeoLocation> {
        public static final String DEFAULT_ID = "address";

        public GeoLocationAdress() {
            super(DEFAULT_ID);
        }

        @Override
        public String getAttribute(GeoLocation p) {
            return p.getGeoLocatedAddress();
        }
    }

    public GeoLocationComboBox(ServiceManager sm, GeoLocatedResource source) {
        // The service is null, so fetchResources is overridden to read from the located resource
        // instead.
        super(sm, new GeoLocationAdress(), null, false);
        this.resource = source;
        // The base constructor already ran fetchResources while resource was still null; this call
        // refetches with the source set.
        setFilterByResourceGroup(false);
    }

    @Override
    protected void fetchResources() {
        // Guards the call made by the base constructor before resource is assigned.
        if(this.resource!= null){
            for(GeoLocation gl : resource.getGeoLocations()){
                this.addItem(gl);
            }
        }
    }


}

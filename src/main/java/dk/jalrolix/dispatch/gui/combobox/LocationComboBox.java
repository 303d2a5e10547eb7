/*
 * A location picker over the location service that keeps only active locations whose version is
 * created or modified, with an empty choice at the top.
 */
package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.attributes.LocationName;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceService;

@SuppressWarnings("serial")
public class LocationComboBox extends ResourceComboBox<Location> {

    public LocationComboBox(ServiceManager sm, boolean addHandler) {
        super(sm, (ResourceAttribute) new LocationName(), (ResourceService) sm.getLocationService(), addHandler);
        allowNullSelection();
    }

    @Override
    protected boolean acceptResource(Location l) {
        // Applies to both the initial fetch and refresh events, so a location made inactive is
        // removed by the handler.
        return l.isActive() && super.acceptResource(l);
    }
}

/*
 * Table model for locations; it passes the service manager and the Location class to
 * ResourceTableModel, with null as the third argument.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.Location;

public class LocationTableModel extends ResourceTableModel<Location> {

    public LocationTableModel(ServiceManager serviceManager) {
        super(serviceManager, Location.class, null);
    }
}

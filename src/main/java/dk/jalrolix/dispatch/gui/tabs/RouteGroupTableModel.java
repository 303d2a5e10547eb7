/*
 * Table model for route groups, built on the shared resource model with a null report argument.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.routegroup.RouteGroup;

public class RouteGroupTableModel extends ResourceTableModel<RouteGroup> {
	
	public RouteGroupTableModel(ServiceManager serviceManager) {
        super(serviceManager, RouteGroup.class, null);
    }

}

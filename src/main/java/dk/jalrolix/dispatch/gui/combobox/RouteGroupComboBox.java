/*
 * Combo box of route groups, using the route group name attribute and the route group service,
 * with no extra filtering or formatting.
 */
package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.attributes.RouteGroupName;

public class RouteGroupComboBox extends ResourceComboBox<RouteGroup> {

    public RouteGroupComboBox(ServiceManager sm, boolean addHandler) {
        super(sm, new RouteGroupName(), sm.getRouteGroupService(), addHandler);
    }

}

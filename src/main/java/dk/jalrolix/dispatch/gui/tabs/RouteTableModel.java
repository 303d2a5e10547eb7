/*
 * Route table model that puts a filter ahead of any filters a caller supplies; the filter hides
 * child routes unless the user is a system administrator.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFamilyUtil;

import java.util.LinkedList;
import java.util.List;

public class RouteTableModel extends ResourceTableModel<Route> {
	
	public RouteTableModel(ServiceManager serviceManager, String report) {
        super(serviceManager, Route.class, report);
        // Installs the child-hiding filter from the start, because the override below is the only
        // place it is added.
        setFilters(List.of());
    }
    
    @Override
    public void setFilters(List<ResourceAcceptFilter<Route>> filters) {
        // Evaluated per route, so a change in admin status shows the next time the filters run.
        ResourceAcceptFilter<Route> hideChildrenFilter = (r -> {
            return !RouteFamilyUtil.isChild(r) || serviceManager.isSystemAdmin();
        });
        List<ResourceAcceptFilter<Route>> myFilters = new LinkedList<ResourceAcceptFilter<Route>>(List.of(hideChildrenFilter));
        myFilters.addAll(filters);
        super.setFilters(myFilters);
    }

}

/*
 * Shows the version history of one route in a dialog titled with the route's name.
 */
package dk.jalrolix.dispatch.gui.history;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;

public class RouteHistoryPanel extends ResourceHistoryPanel<Route> {
	public RouteHistoryPanel(ServiceManager serviceManager) {
		super(serviceManager, new ResourceHistoryTable<>(serviceManager, Route.class));
	}

	@Override
	protected String getTitle(Route r) {
		return r.getName();
	}

	public static void showPanel(ServiceManager sm, Route resource) {
		// Each call builds a new panel and dialog.
		showHistoryDialog(new RouteHistoryPanel(sm), resource);
    }
}

/*
 * Shows the version history of one day route header in a dialog whose title names the header's
 * route and its date.
 */
package dk.jalrolix.dispatch.gui.history;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.DateFormatter;

import java.util.Optional;

public class DayRouteHeaderHistoryPanel extends ResourceHistoryPanel<DayRouteHeader> {
	/**
	 * Taken from the service manager at construction so titles can turn the header's route id into
	 * a route.
	 */
	private RouteService routeService;

	public DayRouteHeaderHistoryPanel(ServiceManager serviceManager) {
		super(serviceManager, new ResourceHistoryTable<>(serviceManager, DayRouteHeader.class));
		this.routeService = serviceManager.getRouteService();
	}

	@Override
	protected String getTitle(DayRouteHeader r) {
		Optional<Route> route = Optional.ofNullable(routeService.getResource(r.getRouteId()));
		// When the route service finds no route for the id, the header's own id stands in for the
		// route name, giving "<header id> - <date>".
		return route.map(Route::getName).orElse(r.getId()) + " - " + DateFormatter.formatDateOnly(r.getDate());
	}

	public static void showPanel(ServiceManager sm, DayRouteHeader resource) {
		showHistoryDialog(new DayRouteHeaderHistoryPanel(sm), resource);
	}
}

/*
 * Marks a stationary route as a service center by setting its serviceCenter property to true. The
 * action is tied to the serviceCenters feature and limited to users with the config profile.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

/**
 * An action to set the property serviceCenter to true
 */
public class ConvertRouteToServiceCenterAction extends AbstractAction<Route> {

	public static final String ID = "convertRouteToServiceCenterAction";

	public ConvertRouteToServiceCenterAction(ServiceManager sm) {
		super(ID, sm);
	}

	@Override
	public List<String> getFeatures() {
		return Arrays.asList("serviceCenters");
	}

	@Override
	public boolean isEligible(Route r, LocalDate day) {
		// Routes already marked as service centers fail this check, so the action disappears once
		// it has been applied.
		return !RouteUtil.isServiceCenter(r) && //
				RouteUtil.isStationary(r) && //
				sm.hasUserProfile(Arrays.asList("config"));
	}

	@Override
	public void performAction(Route resource, JComponent component, LocalDate day) {
		// The version modifier comes from the route's current version.
		sm.getRouteService().setResourceProperty(resource.getId(), "serviceCenter", Boolean.TRUE.toString(),
				sm.getVersionModifier(resource.getVersion()));
	}
}

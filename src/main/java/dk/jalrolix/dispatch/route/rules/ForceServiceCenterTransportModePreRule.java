/*
 * Pre-update rule, always enabled, that sets the transportMode property of a service center route
 * to Stationary; other routes get an empty map, and the previous version is never read.
 */
package dk.jalrolix.dispatch.route.rules;

import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;

import java.util.Map;

/**
 * When routes are updated the service center route must have correct transport mode.
 */
public class ForceServiceCenterTransportModePreRule implements PreResourceUpdateRule<Route> {

	@Override
	public String getId() {
		return "forceServiceCenterStationaryTransportMode";
	}

	@Override
	public boolean enabled() {
		return true;
	}

	@Override
	public Map<String, String> apply(Route prev, Route update) {
		if (RouteUtil.isServiceCenter(update)) {
			// The stored value is the enum constant's name.
			String transModeStationary = TransportMode.Stationary.name();
			return Map.of("transportMode", transModeStationary);
		} else {
			return Map.of();
		}
	}
}

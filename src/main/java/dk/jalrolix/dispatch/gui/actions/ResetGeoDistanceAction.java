/*
 * Merges a reset property map from GeoDistanceFactory into a stored distance through the geo
 * distance service. The action is limited to users with the config profile.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.GeoDistanceFactory;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JComponent;

/**
 * An action for setting the reset properties of a GeoDistance, requesting the
 * distance to be recalculated.
 *
 */
public class ResetGeoDistanceAction extends AbstractAction<GeoDistance> {

	public static final String ID = "resetGeoDistance";
	
	public ResetGeoDistanceAction(ServiceManager sm) {
		super(ID, sm);
	}

	@Override
	public void performAction(GeoDistance d, JComponent component, LocalDate day) {
		// The factory derives the property map from the given distance, and it is applied with a
		// modifier from the distance's version.
		Map<String, String> propertyUpdate = GeoDistanceFactory.createReset(d);
		sm.getGeoDistanceService().addResourceProperties(d.getId(), propertyUpdate, sm.getVersionModifier(d.getVersion()));
	}
	
	@Override
	public boolean isEligible(GeoDistance d, LocalDate day) {
		// A null distance is never eligible, so performAction can dereference d.
		return d != null && sm.hasUserProfile(Arrays.asList("config"));
	}

}

/*
 * Builds a new feature monitor on every call from the given property service and this class's
 * property set id for the time spent by activity feature.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;

public class TimeSpentByActivityFeature {

	public final static String PROPERTYSET_ID_FUNCTION_ENABLED = "timeSpentByActivity";

	public static FeatureConfigurationMonitor getFeatureConfigurationMonitor(PropertyService propertyService) {
		return new FeatureConfigurationMonitor(propertyService, PROPERTYSET_ID_FUNCTION_ENABLED);
	}
}

/*
 * Looks up the feature configuration monitor for the time-relation feature from a PropertyService,
 * keyed by one fixed property-set id.
 */
package dk.jalrolix.dispatch.time.relation;

import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;

public class TimeRelationFeature {

	public static final String PROPERTYSET_FEATURE_ID = "timeRelation";

	public static FeatureConfigurationMonitor getFeatureConfigurationMonitor(PropertyService propertyService) {
		// Each call asks the service again, since this class keeps no state.
		FeatureConfigurationMonitor monitor = propertyService.getFeatureMonitor(PROPERTYSET_FEATURE_ID);
		return monitor;
	}

}

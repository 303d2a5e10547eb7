/*
 * Looks up the PropertyService's feature configuration monitor for the "decisionSupport" feature
 * id; each call asks the service again and keeps nothing here.
 */
package dk.jalrolix.dispatch.features;

import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;

public class DecisionSupportFeature {

	public static final String PROPERTYSET_FEATURE_ID = "decisionSupport";

	public static FeatureConfigurationMonitor getFeatureConfigurationMonitor(PropertyService propertyService) {
		return propertyService.getFeatureMonitor(PROPERTYSET_FEATURE_ID);
	}  
	
}

/*
 * Builds a new feature monitor on every call from the given property service and the transport
 * feature's property set id, and holds the property key for transport visits.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;

public class TransportFeature {

	public final static String PROPERTYSET_ID_FUNCTION_ENABLED = "transportFeature";
	public final static String PROPERTY_ID_TRANSPORT_VISITS_ENABLED = "transportVisitsEnabled";

	public static FeatureConfigurationMonitor getFeatureConfigurationMonitor(PropertyService propertyService) {
		return new FeatureConfigurationMonitor(propertyService, PROPERTYSET_ID_FUNCTION_ENABLED);
	}
}

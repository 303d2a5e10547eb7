/*
 * Seeds default customer URL settings for the externalWeb feature. setupExternalClientWeb reads
 * the feature through a FeatureConfigurationMonitor. When the feature is on, it stores the given
 * defaults in the featureconfiguration resource under the feature's own keys.
 */
package dk.jalrolix.dispatch.web;

import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

public class ExternalWebClient {
	private static final String EXTERNAL_WEB = "externalWeb";
	public static final String PROPERTY_ID_CUSTOMER_URL = "customerUrl";
	public static final String PROPERTY_ID_CUSTOMER_URL_POSTFIX = "customerUrlPostfix";
	
	public static final FeatureConfigurationMonitor  getFeatureConfigurationMonitor(PropertyService ps) {
		return new FeatureConfigurationMonitor(ps, EXTERNAL_WEB);
	}
	
	public static void setupExternalClientWeb(PropertyService ps, 
			String defaultCustomerUrl, String defaultCustomerUrlPostfix) {
		FeatureConfigurationMonitor feature = getFeatureConfigurationMonitor(ps);
		// Nothing is written when the feature is off or no default URL is given. Each value is
		// then stored only if it is unset, so values already configured are kept.
		if (feature.isEnabled() && defaultCustomerUrl != null) {
			if (feature.getString(PROPERTY_ID_CUSTOMER_URL, null) == null) {
				PropertySet p = ps.getResource("featureconfiguration");
				// Each write carries a version modifier for Version.Users.service, built from the
				// resource as it stands just before that write.
				VersionModifier vm = ps.getVersionModifierFactory().getVersionModifier(p, Version.Users.service);
				ps.setResourceProperty("featureconfiguration", feature.getMyId(PROPERTY_ID_CUSTOMER_URL), defaultCustomerUrl, vm);
			}
			if (feature.getString(PROPERTY_ID_CUSTOMER_URL_POSTFIX, null) == null) {
				PropertySet p = ps.getResource("featureconfiguration");
				VersionModifier vm = ps.getVersionModifierFactory().getVersionModifier(p, Version.Users.service);
				ps.setResourceProperty("featureconfiguration", feature.getMyId(PROPERTY_ID_CUSTOMER_URL_POSTFIX),defaultCustomerUrlPostfix, vm);
			}
		}
		
	}
}

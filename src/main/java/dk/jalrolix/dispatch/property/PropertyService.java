/*
 * Declares the service that manages PropertySet resources and also serves them by source. It also
 * provides environment property utilities and a feature monitor per build type, names four
 * well-known property set ids, and returns property resource services of a requested class, each
 * built by the given supplier.
 */
package dk.jalrolix.dispatch.property;

import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.util.PropertyUtils;

import java.util.function.Supplier;

public interface PropertyService extends ResourceService<PropertySet>,
		ResourceBySourceService<PropertySet> {

	public PropertyUtils getEnvironmentPropertyUtils();

	public static final String CONFIGURATION = "featureconfiguration";
	public static final String SERVER_CONFIGURATION = "serverconfiguration";
	public static final String DEFAULT_GUI_CONFIG = "gui_config";
	public static final String VALIDATION_CONFIGURATION = "validationConfiguration";

	public FeatureConfigurationMonitor getFeatureMonitor(String buildType);
	
	public <R extends PropertyResourceService<?>> R getPropertyResourceService(Class<R> clazz, Supplier<R> factory);
	

	

}

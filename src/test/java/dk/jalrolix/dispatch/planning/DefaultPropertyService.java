/*
 * Builds a PropertyService as a dynamic proxy that answers a few methods itself and gives false or
 * null for the rest. Feature monitors are built over the proxy itself, so each feature reads no
 * properties and keeps its defaults. resourceUpdated returns another proxy over the same handler
 * logic.
 */
package dk.jalrolix.dispatch.planning;

import java.lang.reflect.Proxy;

import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.util.PropertyUtils;

/**
 * A property service without property sets, so every feature parameter keeps its default.
 */
public class DefaultPropertyService {

	public static PropertyService create() {
		// A one-element array lets the handler refer to the proxy, which does not exist yet when
		// the lambda is created; self[0] is set before the proxy is returned, so the handler reads
		// it only after that.
		PropertyService[] self = new PropertyService[1];
		self[0] = (PropertyService) proxy(PropertyService.class, self);
		return self[0];
	}

	private static Object proxy(Class<?> type, PropertyService[] self) {
		// getFeatureMonitor builds a FeatureConfigurationMonitor over this service for the feature
		// named by its first argument. resourceUpdated returns a new proxy of whatever type the
		// method declares. Methods returning boolean get false; every other unlisted method gets
		// null.
		return Proxy.newProxyInstance(DefaultPropertyService.class.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> switch (m.getName()) {
					case "getFeatureMonitor" -> new FeatureConfigurationMonitor(self[0], (String) a[0]);
					case "getEnvironmentPropertyUtils" -> PropertyUtils.getGlobalEnvironmentPropertyUtils();
					case "getTenantId" -> "test";
					case "resourceUpdated" -> proxy(m.getReturnType(), self);
					default -> m.getReturnType() == boolean.class ? false : null;
				});
	}
}

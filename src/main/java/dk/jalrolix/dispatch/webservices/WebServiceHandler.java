/*
 * Defines how a tenant's web-service handler is driven. Services and resources are registered with
 * it, initializationDone signals that startup is over, and enableWebservices or disableWebservices
 * switch the registered handlers on or off. isServletEnabled lets an implementation decide per
 * servlet path from the tenant's settings.
 */
package dk.jalrolix.dispatch.webservices;

import dk.jalrolix.dispatch.basis.MonitorableService;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

public interface WebServiceHandler {

	/**
	 * A servlet path such as "monitor/health" is enabled by the setting
	 * "dk.jalrolix.plana.webservice.monitor.health.enabled"; when that is not set, the setting of
	 * the nearest parent path decides, up to "dk.jalrolix.plana.webservice.enabled". Enabled when
	 * none is set.
	 *
	 * @param propertyUtils the tenant's settings
	 * @param path the servlet path below the tenant
	 * @return true if the servlet is to be served
	 */
	public static boolean isServletEnabled(PropertyUtils propertyUtils, String path) {
		// A null path is treated as the root, so only the top-level setting and the default apply.
		String key = path == null ? "" : path;
		while (true) {
			// Example: for path "monitor/health" the keys tried are ...monitor.health.enabled,
			// then ...monitor.enabled, then ...webservice.enabled, and the first one that is set
			// wins.
			String value = propertyUtils.getString("dk.jalrolix.plana.webservice." + (key.isEmpty() ? "" : key.replace('/', '.') + ".") + "enabled", null);
			if (value != null) {
				// Any set value other than a case-insensitive "true" disables the servlet, so
				// "yes" or "1" turns it off.
				return Boolean.parseBoolean(value);
			}
			if (key.isEmpty()) {
				return true;
			}
			// Each pass drops the last path segment, so the key shrinks until it is empty and the
			// loop always ends.
			key = key.lastIndexOf('/') < 0 ? "" : key.substring(0, key.lastIndexOf('/'));
		}
	}
	
	public void registerWebservice(String name, Webservice webservice);
	
	/**
	 * Register a resource service
	 * @param resourceService the resourceservice implementation
	 * @param util the JSON util monitoring the resource
	 */
	public void registerResourceService(ResourceService<?> resourceService, ResourceJSONUtil<?> util);
	
	
	public void registerMonitorableService(MonitorableService monitorable);
	
	/**
	 * disable the web service. Unregister all web service handlers.
	 */
	public void disableWebservices();

	/**
	 * enable the web service. Register the default web service handlers.
	 */
	public void enableWebservices();
	
	/**
	 * Inform the web service handler that the service OSGi initialization has finished
	 * and consecuently the web services can be registered.
	 * If, for whatever reason, the web services are enabled, then nothing happens. 
	 */
	public void initializationDone();
	
}

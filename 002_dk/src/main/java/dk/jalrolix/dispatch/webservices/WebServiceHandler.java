package dk.jalrolix.dispatch.webservices;

import dk.jalrolix.dispatch.basis.MonitorableService;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

public interface WebServiceHandler {
	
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

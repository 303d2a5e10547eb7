/*
 * Contract for a web service: its resource handlers and whether callers must authenticate.
 */
package dk.jalrolix.dispatch.webservices;

import dk.au.perpos.core.webservice.ResourceHandler;

public interface Webservice {
	String GUISTOPWATCH = "guistopwatch";
	
	public ResourceHandler[] getHandlers();
	public boolean isAuthenticationRequired();
}

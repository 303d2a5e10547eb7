package dk.au.perpos.core.webservice;

import java.io.IOException;
import java.io.Writer;
import java.util.Optional;

import jakarta.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResourceHandler {
	public static enum Operation { Get, Post, Put, Delete }

	private boolean filterResources = false;
	private String tenantId;

	/**
	 * Provider an abstract description of what resources are available. Will be
	 * shown when the root of a resource is accessed. Example: {"info":
	 * "This resource holds data about cars", "createddate":
	 * "2015-05-01T12:00:00Z", "modifieddata": "2016-05-01T12:00:00Z"}
	 * 
	 * 
	 * @return null if information is not available
	 */
	public String getDescription() {
		return "None";
	}

	/**
	 * Root resource name. Return null or empty string for root. Example:
	 * type=health
	 */
	public abstract String getResourceURI();

	/**
	 * Explain different query string options. Is called when URI ends with ?
	 * Example: ?latest&from=time&to=time&first&last&count=number
	 * 
	 * @return Query string options as a string.
	 */
	public String getUsage() {
		return "?format=[text/plain,text/xml,application/json]";
	}

	/**
	 * Creates a JSONObject containing the resource identified by resources (see
	 * getResourceURI) and query string options.
	 * 
	 * @param req
	 *            The original request
	 * @param resources
	 *            The source string split by "/"'s ignoring empties.
	 *      
	 * @return null if format is other than JSON 
	 * @throws ResourceException
	 * @throws JSONException
	 */
	public JSONObject doGet(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
		throw new ResourceException(ResourceException.Reason.NOT_IMPLEMENTED, "Missing implementation");
	}
	
	/**
	 * Creates a representation of the resource in another format than JSON. 
	 * 
	 * @param writer
	 * @param req
	 * @param resources
	 * @param output
	 * @param contenttype
	 * @throws IOException
	 * @throws ResourceException
	 * @throws JSONException
	 */
	public void doStreamGet(Writer writer, HttpServletRequest req, String[] resources, Optional<String> output, String contenttype) throws IOException, ResourceException, JSONException {
		writer.append(output.orElse(""));		
	}

	public JSONObject doPost(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
		throw new ResourceException(ResourceException.Reason.NOT_IMPLEMENTED, "Missing implementation");
	}

	public JSONObject doPut(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
		throw new ResourceException(ResourceException.Reason.NOT_IMPLEMENTED, "Missing implementation");
	}

	public JSONObject doDelete(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
		throw new ResourceException(ResourceException.Reason.NOT_IMPLEMENTED, "Missing implementation");
	}

	/**
	 * Tells if resource filtering is enabled.
	 * 
	 * @return filtering is enabled
	 */
	public boolean isFilterResourcesEndbled() {
		return filterResources;
	}

	/**
	 * Enables or disabled resource filtering
	 * 
	 * @param enabled
	 *            filtering is enabled
	 */
	public void setFilterResourcesEnabled(boolean enabled) {
		filterResources = enabled;
	}
	
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
	
	public String getTenantId() {
		return tenantId;
	}
}

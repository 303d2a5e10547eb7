/*
 * Base class for web resource handlers. A subclass must supply its resource URI and overrides only
 * the verbs it serves, because each default doGet, doPost, doPut and doDelete throws a
 * NOT_IMPLEMENTED ResourceException. doStreamGet writes its result to a Writer instead, and each
 * handler instance can carry a tenant id.
 */
package dk.au.perpos.core.webservice;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Writer;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResourceHandler {

	/**
	 * Stays null until setTenantId is called.
	 */
	private String tenantId;

	public enum Operation {
		Get, Post, Put, Delete
	}
	public String getDescription() {
		return "None";
	}
	public abstract String getResourceURI();
	public String getUsage() {

		return "?format=[text/plain,text/xml,application/json]";
	}

	public JSONObject doGet(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
		throw new ResourceException(ResourceException.Reason.NOT_IMPLEMENTED, "Missing implementation");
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
	public void doStreamGet(Writer w, HttpServletRequest req, String[] resources, Optional<String> parameter, String format) throws IOException, ResourceException, JSONException  {
		// By default the streamed body is just the parameter, or nothing when the parameter is
		// absent; format and resources are ignored.
		w.append(parameter.orElse(""));
	}
	public void setTenantId(String id) {
		this.tenantId = id;
	}
	public String getTenantId() {
		return tenantId;
	}
}

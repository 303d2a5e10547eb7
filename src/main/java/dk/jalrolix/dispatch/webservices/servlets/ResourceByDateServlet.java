/*
 * Provides date-bounded listing endpoints for one resource type, using the JSON helper's type id
 * as the URI prefix. Three handlers share the servlet's service, JSON helper and access helper.
 * One lists by branch and date range, and one lists by source type, through a GET or a POST whose
 * body becomes a request map. The third lists a single source, refining the branch filter by
 * since, deleted and requester, auditing access and attaching extra data. Each handler passes its
 * result through filterByAccess before serialising it, and each date parse error becomes a
 * BAD_REQUEST.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.resource.ResourceByDateService;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.webservices.utils.AccessUtil;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.VersionUtil;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.Parameter;
import dk.au.perpos.core.webservice.ParameterMap;
import dk.au.perpos.core.webservice.Parameters;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;
import dk.au.perpos.core.webservice.ServletUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * R is the resource type being served; the service and the JSON helper must both be typed for the
 * same R.
 */
public class ResourceByDateServlet<R extends ResourceByDate> {
	protected ResourceByDateService<R> service;
	protected final Logger log;
	protected ResourceJSONUtil<R> jsonUtil;
	protected AccessUtil accessUtil;
	/**
	 * Type id taken from the JSON helper; it prefixes every handler URI and names the logger.
	 */
	protected String resourceId;

	public ResourceByDateServlet(ResourceByDateService<R> resourceService, ResourceJSONUtil<R> jsonUtil,
			AccessUtil accessUtil) {
		// The type id is read first because the logger name set below depends on it.
		this.resourceId = jsonUtil.getTypeId();

		this.service = resourceService;
		this.jsonUtil = jsonUtil;
		this.accessUtil = accessUtil;

		// One logger per resource type, named as the class name, a dot, then the type id.
		this.log = Logger.getLogger(getClass().getName() + "." + resourceId);
	}

	public ResourceHandler[] getHandlers() {
		return new ResourceHandler[] { new ListResources(), new ListResourcesByType(), new ListResourcesBySource() };
	}
	
	

	@Operations(operations = ResourceHandler.Operation.Get)
	class ListResourcesByType extends ResourceHandler {

		@Override
		public String getResourceURI() {
			// Four groups: source type id, branch, from date and to date. No group can contain a
			// slash, so the five-group source-id route below is told apart by its extra segment.
			return resourceId + "/sourceIds/([^/]+)/([^/]+)/([^/]+)/([^/]+)";
		}

		@Override
		@Description("Get the list of Resources by source type <source type>/<branch>/<date from>/<date to>. Date format is yyyy-MM-dd")
		public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {

			String sourceTypeId = resources[0];
			String branchId = resources[1];

			// An unknown source type id yields null from the map, and that null is handed to the
			// service as it is.
			Class<? extends AbstractResource> sourceType = ResourceBySourceServlet.sourceTypeMap.get(sourceTypeId);

			ResourceBranchFilter branch = ResourceBranchFilter.getInstance(branchId);

			LocalDate from, to;
			try {
				from = DateFormatter.parseDateOrNull(resources[2]);
				to = DateFormatter.parseDateOrNull(resources[3]);

			} catch (ParseException e1) {
				// A date that does not parse becomes a BAD_REQUEST quoting both raw segments.
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"dates could not be passed: '" + resources[2] + "/" + resources[3] + "'");
			}

			List<R> list = filterByAccess(request, service.getResourcesBySource(sourceType, from, to, branch));
			return jsonUtil.getResourcesAsJSON(list);
		}

		/**
		 * Same route and date parsing as doGet, but the body can supply a map of String keys to
		 * Long values for the service call.
		 */
		@Override
		@Description("Get the list of Resources by source type <source type>/<branch>/<date from>/<date to>. Date format is yyyy-MM-dd")
		public JSONObject doPost(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {

			String sourceTypeId = resources[0];
			String branchId = resources[1];

			Class<? extends AbstractResource> sourceType = ResourceBySourceServlet.sourceTypeMap.get(sourceTypeId);

			ResourceBranchFilter branch = ResourceBranchFilter.getInstance(branchId);

			Map<String, Long> requestMap;
			try {
				JSONObject json = ServletUtil.getJsonFromRequestString(request);
				// Only ResourceException is caught here and replaced by an empty map. A
				// JSONException from either call propagates out of doPost.
				requestMap = ResourceJSONUtil.getRequestMapFromJson(json);
			} catch (ResourceException ex) {
				// No usable request body
				requestMap = Collections.emptyMap();
			}

			LocalDate from, to;
			try {
				from = DateFormatter.parseDateOrNull(resources[2]);
				to = DateFormatter.parseDateOrNull(resources[3]);

			} catch (ParseException e1) {
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"dates could not be passed: '" + resources[2] + "/" + resources[3] + "'");
			}

			List<R> list = filterByAccess(request,
					service.getResourcesBySource(sourceType, requestMap, from, to, branch));
			return jsonUtil.getResourcesAsJSON(list);
		}

	}
	
	

	@Operations(operations = ResourceHandler.Operation.Get)
	class ListResourcesBySource extends ResourceHandler {

		@Override
		public String getResourceURI() {
			// Five groups: source type id, source id, branch, from date and to date.
			return resourceId + "/sourceIds/([^/]+)/([^/]+)/([^/]+)/([^/]+)/([^/]+)";
		}

		@Override
		@Description("Get the list of Resources by source id <source type>/<source id>/<branch>/<date from>/<date to>. Date format is yyyy-MM-dd")
		@Parameters(parameters = { @Parameter(name = "since", description = "OPTIONAL: since timestamp"),
				@Parameter(name = "includedeleted", description = "OPTIONAL: include deleted ressources") })
		public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
			Map<String, String> prop = ParameterMap.getParameterMap(request);

			String sourceTypeId = resources[0];
			String sourceId = resources[1];
			String branchId = resources[2];

			// The parameter is a comma-separated list. When it is absent, splitting the empty
			// default gives a one-element array holding an empty string.
			String[] additionalFields = prop.getOrDefault("additionalfields", "").split(",");

			Class<? extends AbstractResource> sourceType = ResourceBySourceServlet.sourceTypeMap.get(sourceTypeId);
			// Unlike the by-type handler, an unknown source type is rejected as BAD_REQUEST before
			// any service call.
			if (sourceType == null) {
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Unknown source type id <" + sourceTypeId + ">");
			}

			ResourceBranchFilter branch = ResourceBranchFilter.getInstance(branchId);

			// since is read from the request parameters through VersionUtil. When present, it
			// narrows the branch filter and also the result list below.
			Date since = VersionUtil.getVersionDate(prop);
			if (since != null) {
				branch = branch.since(since);
			}

			// parseBoolean returns true only for "true", ignoring case; an absent parameter or any
			// other value leaves the branch filter unchanged.
			boolean includeDeleted = Boolean.parseBoolean(prop.get("includedeleted"));
			if (includeDeleted) {
				branch = branch.includeDeleted();
			}

			LocalDate from, to;
			try {
				from = DateFormatter.parseDateOrNull(resources[3]);
				to = DateFormatter.parseDateOrNull(resources[4]);

			} catch (ParseException e1) {
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"dates could not be passed: '" + resources[3] + "/" + resources[4] + "'");
			}

			// When the request maps to an employee, the filter records who asked; with no
			// employee, the filter is used as it is.
			Employee requestedBy = accessUtil.getEmployee(request);
			if (requestedBy != null) {
				branch = branch.requestedBy(requestedBy.getId());
			}

			List<R> list = service.getResourcesBySource(sourceType, sourceId, from, to, branch);
			// Keeps only resources modified strictly after since. With since at 10:00, a resource
			// modified at 10:00 is dropped and one modified at 10:01 is kept.
			if (since != null)
				list = list.stream().filter(r -> since.before(r.getVersion().getModified()))
						.collect(Collectors.toList());

			list = filterByAccess(request, list);
			// Auditing receives the list after access filtering, together with the source type and
			// id.
			ResourceServlet.auditBySourceAccess(accessUtil, request, sourceType, sourceId, list);

			// additionalFields is passed on even when it holds only the empty string.
			JSONObject json = jsonUtil.getResourcesAsJSON(list, additionalFields);

			// The piggy-bag data is added to the same JSON object that is returned.
			jsonUtil.addPiggyBag(sourceType, list, json);
			return json;
		}
	}
	

	@Operations(operations = ResourceHandler.Operation.Get)
	class ListResources extends ResourceHandler {

		@Override
		public String getResourceURI() {
			// Three groups: branch, from date and to date.
			return resourceId + "/date/([^/]+)/([^/]+)/([^/]+)";
		}

		@Override
		@Description("Get the list of resources by date <branch>/<date from>/<date to>. Date format is yyyy-MM-dd")
		public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {

			String branchId = resources[0];

			ResourceBranchFilter branch = ResourceBranchFilter.getInstance(branchId);

			LocalDate from, to;
			try {
				from = DateFormatter.parseDateOrNull(resources[1]);
				to = DateFormatter.parseDateOrNull(resources[2]);

			} catch (ParseException e1) {
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
						"dates could not be passed: '" + resources[1] + "/" + resources[2] + "'");
			}

			List<R> list = filterByAccess(request, service.getResourcesByDate(from, to, branch));
			return jsonUtil.getResourcesAsJSON(list);
		}

	}

	 /**
	  * Delegates to the shared static filter in ResourceServlet with this servlet's access and
	  * JSON helpers; every handler here calls it before serialising.
	  */
	 public List<R> filterByAccess(HttpServletRequest request, List<R> list) {
		 return ResourceServlet.filterByAccess(accessUtil, jsonUtil, request, list);
	 }

}

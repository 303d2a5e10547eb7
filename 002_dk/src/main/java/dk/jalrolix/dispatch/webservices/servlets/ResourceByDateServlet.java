/*
 * Serves lists of type-R resources bounded by a from/to date through three handlers that
 * getHandlers returns, each matched by a URI pattern under the resource type id taken from
 * jsonUtil. Each handler reads its path segments from the resources array and builds a
 * ResourceBranchFilter from the branch segment. It then parses the two dates, asks the service for
 * the list, optionally narrows that list to the request's allowed resource groups, and converts it
 * to JSON. Source types are looked up by simple class name in
 * ResourceBySourceServlet.sourceTypeMap. The handlers are inner classes that share the outer
 * servlet's service, jsonUtil, accessUtil and resourceId.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.resource.ResourceByDateService;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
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
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Super class of resource servlets returning resources by date.
 */
public class ResourceByDateServlet<R extends ResourceByDate> {

	/**
	 * The backing resource service
	 */
	protected ResourceByDateService<R> service;

	/**
	 * Named from the runtime class name plus "." and resourceId, so each subclass and resource
	 * type gets its own logger.
	 */
	protected final Logger log;

	protected ResourceJSONUtil<R> jsonUtil;

	protected AccessUtil accessUtil;

	/**
	 * Prefix of every handler URI pattern, so all three routes of one servlet sit under the same
	 * type id.
	 */
	protected String resourceId;

	/**
	 * Create the resource by date servlet
	 * 
	 * @param empService The backing Java service
	 * @param jsonUtil   The JSON conversion helper for the resource type
	 * @param accessUtil The access helper
	 */
	public ResourceByDateServlet(ResourceByDateService<R> empService, ResourceJSONUtil<R> jsonUtil, AccessUtil accessUtil) {
		// Read first because both the logger name and the handler URI patterns are built from it;
		// jsonUtil must therefore be non-null.
		this.resourceId = jsonUtil.getTypeId();

		this.service = empService;
		this.jsonUtil = jsonUtil;
		this.accessUtil = accessUtil;

		log = Logger.getLogger(getClass().getName() + "." + resourceId);
	}

	public ResourceHandler[] getHandlers() {
		// Fresh handler instances are made on each call; they read the outer fields when a request
		// runs, not when they are created.
		return new ResourceHandler[] {new ListResources(), new ListResourcesByType(), new ListResourcesBySource()};
	}

	@Operations(operations = {ResourceHandler.Operation.Get})
	class ListResourcesByType extends ResourceHandler {

		/**
		 * GET - list resources by source type and date
		 */
		public ListResourcesByType() {
			super();
		}

		@Override
		public String getResourceURI() {
			// The four capture groups fill resources[0..3] in order: source type, branch id, from
			// date, to date; each segment must be non-empty and contain no slash.
			return resourceId + "/sourceIds/([^/]+)/([^/]+)/([^/]+)/([^/]+)";// <source
																			 // type>/<branch
																			 // id>/<from
																			 // date>/<to
																			 // date>
		}

		@Override
		@Description("Get the list of Resources by source type <source type>/<branch>/<date from>/<date to>. Date format is yyyy-MM-dd")
		public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {

			String sourceTypeId = resources[0];
			String branchId = resources[1];

			// An unknown source type id gives null from the map, and this handler passes that null
			// on to the service unchanged.
			Class<? extends AbstractResource> sourceType = ResourceBySourceServlet.sourceTypeMap.get(sourceTypeId);

			ResourceBranchFilter branch = ResourceBranchFilter.getInstance(branchId);

			LocalDate from, to;
			try {
				// A ParseException on either date becomes BAD_REQUEST, and both raw segments are
				// echoed in the message.
				from = DateFormatter.parseDateOrNull(resources[2]);
				to = DateFormatter.parseDateOrNull(resources[3]);
			} catch (ParseException e1) {
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "dates could not be passed: '" + resources[2] + "/" + resources[3] + "'");
			}
			List<R> list = service.getResourcesBySource(sourceType, from, to, branch);

			// The group filter runs only when enabled and when accessUtil returns a non-empty set;
			// a null or empty set leaves the list unfiltered.
			if (isFilterResourcesEnabled()) {
				Set<String> groups = accessUtil.getAllowedResourceGroupsFilter(request);
				if (groups != null && !groups.isEmpty()) {
					list = ResourceGroupUtil.filterResources(list, groups);
				}
			}
			return jsonUtil.getResourcesAsJSON(list);
		}

		/**
		 * POST <em>resource</em> - use list of resources (or none) as hint for what resources to use.
		 */
		@Override
		@Description("Get the list of Resources by source type <source type>/<branch>/<date from>/<date to>. Date format is yyyy-MM-dd")
		public JSONObject doPost(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
			String sourceTypeId = resources[0];
			String branchId = resources[1];

			Class<? extends AbstractResource> sourceType = ResourceBySourceServlet.sourceTypeMap.get(sourceTypeId);

			ResourceBranchFilter branch = ResourceBranchFilter.getInstance(branchId);

			// A ResourceException while reading or converting the body falls back to an empty map,
			// so a missing or unreadable body is not an error here.
			Map<String, Long> requestMap;
			try {
				JSONObject json = ServletUtil.getJsonFromRequestString(request);
				requestMap = ResourceJSONUtil.getRequestMapFromJson(json);
			} catch (ResourceException ex) {
				requestMap = Collections.emptyMap();
			}

			LocalDate from, to;
			try {
				from = DateFormatter.parseDateOrNull(resources[2]);
				to = DateFormatter.parseDateOrNull(resources[3]);
			} catch (ParseException e1) {
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "dates could not be passed: '" + resources[2] + "/" + resources[3] + "'");
			}
			// This overload also takes the body map, which the method's doc comment describes as a
			// hint for which resources to use.
			List<R> list = service.getResourcesBySource(sourceType, requestMap, from, to, branch);

			if (isFilterResourcesEnabled()) {
				Set<String> groups = accessUtil.getAllowedResourceGroupsFilter(request);
				if (groups != null && !groups.isEmpty()) {
					list = ResourceGroupUtil.filterResources(list, groups);
				}
			}

			return jsonUtil.getResourcesAsJSON(list);
		}

	}

	@Operations(operations = {ResourceHandler.Operation.Get})
	class ListResourcesBySource extends ResourceHandler {

		/**
		 * GET - list resources by source id and date
		 */
		public ListResourcesBySource() {
			super();
		}

		@Override
		public String getResourceURI() {
			// The five capture groups fill resources[0..4]: source type, source id, branch id,
			// from date, to date.
			return resourceId + "/sourceIds/([^/]+)/([^/]+)/([^/]+)/([^/]+)/([^/]+)";// <source
																					  // type>/<source
																				 	  // id>/<branch
																				 	  // id>/<from date>/<to
																				 	  // date>
		}

		@Override
		@Description("Get the list of Resources by source id <source type>/<source id>/<branch>/<date from>/<date to>. Date format is yyyy-MM-dd")
		@Parameters(parameters = {@Parameter(name = "since", description = "OPTIONAL: since timestamp"), @Parameter(name = "includedeleted", description = "OPTIONAL: include deleted ressources")})
		public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {

			Map<String, String> prop = ParameterMap.getParameterMap(request);
			String sourceTypeId = resources[0];
			String sourceId = resources[1];
			String branchId = resources[2];

			// An absent parameter gives "".split(","), which is a one-element array holding an
			// empty string; "a,b" gives ["a","b"].
			String[] additionalFields = prop.getOrDefault("additionalfields", "").split(",");
			Class<? extends AbstractResource> sourceType = ResourceBySourceServlet.sourceTypeMap.get(sourceTypeId);

			ResourceBranchFilter branch = ResourceBranchFilter.getInstance(branchId);

			// The version date narrows the branch filter and is checked again against each
			// returned resource below.
			Date since = VersionUtil.getVersionDate(prop);
			if (since != null) {
				branch = branch.since(since);
			}

			// parseBoolean is true only for "true" in any letter case; an absent parameter gives
			// null and therefore false.
			boolean includeDeleted = Boolean.parseBoolean(prop.get("includedeleted"));

			if (includeDeleted) {
				branch = branch.includeDeleted();
			}

			LocalDate from, to;
			try {
				from = DateFormatter.parseDateOrNull(resources[3]);
				to = DateFormatter.parseDateOrNull(resources[4]);
			} catch (ParseException e1) {
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "dates could not be passed: '" + resources[3] + "/" + resources[4] + "'");
			}

			// The requester is added to the filter only when accessUtil can resolve an employee
			// from the request.
			Employee requestedBy = accessUtil.getEmployee(request);
			if (requestedBy != null) {
				branch = branch.requestedBy(requestedBy.getId());
			}

			List<R> list = service.getResourcesBySource(sourceType, sourceId, from, to, branch);

			// Keeps only resources modified strictly after since, so one modified exactly at since
			// is dropped; each resource needs a non-null version and modified date.
			if (since != null) {
				list = list
						.stream()
						.filter(r -> since.before(r.getVersion().getModified()))
						.collect(Collectors.toList());
			}

			// filter

			if (isFilterResourcesEnabled() || prop.get("resourcegroups") != null) {
				// Reached when filtering is enabled or when the request carries a resourcegroups
				// parameter with any value; that value is not read, because the groups come from
				// accessUtil.
				Set<String> groups = accessUtil.getAllowedResourceGroupsFilter(request);

				if (groups != null && !groups.isEmpty()) {
					list = ResourceGroupUtil.filterResources(list, groups);
				}
			}

			// The extra field names go to the JSON conversion together with the list after both
			// the version and group filtering.
			JSONObject json = jsonUtil.getResourcesAsJSON(list, additionalFields);

			// Adds extra data to the same JSON object, built from the source type and the final
			// filtered list.
			jsonUtil.addPiggyBag(sourceType, list, json);

			return json;
		}
	}

	@Operations(operations = {ResourceHandler.Operation.Get})
	class ListResources extends ResourceHandler {

		/**
		 * GET - list resources by date
		 */
		public ListResources() {
			super();
		}

		@Override
		public String getResourceURI() {
			// The three capture groups fill resources[0..2]: branch id, from date, to date; no
			// source is involved.
			return resourceId + "/date/([^/]+)/([^/]+)/([^/]+)";// <branch id>/<from date>/<to date>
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
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "dates could not be passed: '" + resources[1] + "/" + resources[2] + "'");
			}

			// Fetches by date range and branch only, with no source type or source id.
			List<R> list = service.getResourcesByDate(from, to, branch);

			if (isFilterResourcesEnabled()) {
				Set<String> groups = accessUtil.getAllowedResourceGroupsFilter(request);
				if (groups != null && !groups.isEmpty()) {
					list = ResourceGroupUtil.filterResources(list, groups);
				}
			}

			return jsonUtil.getResourcesAsJSON(list);
		}
	}
}

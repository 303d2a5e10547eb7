/*
 * Serves a GET endpoint at "<resourceId>/sourceIds" that lists resources chosen by query-string
 * parameters rather than path segments. The handler parses the raw query string into a map with
 * lowercase keys and resolves the source type through ResourceBySourceServlet's shared
 * sourceTypeMap. It then builds a branch filter, narrowed by since, includedeleted and, for
 * source-plus-date queries, the requesting employee. Control then goes to one of three private
 * methods: by source without dates, by type over a date range, or by source over a date range.
 * Each of them runs ResourceServlet.filterByAccess before turning the list into JSON.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceByDateService;
import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.webservices.utils.AccessUtil;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.VersionUtil;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.Parameter;
import dk.au.perpos.core.webservice.Parameters;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceByQueryServlet<R extends AbstractResource> {
	
	public static final String SOURCE_TYPE_ID_PARAMETER = "sourcetypeid";
	public static final String SOURCE_ID_PARAMETER = "sourceid";
	public static final String BRANCH_ID_PARAMETER = "branchid";
	public static final String FROM_PARAMETER = "from";
	public static final String TO_PARAMETER = "to";
	
	protected final ResourceBySourceService<R> sourceService;
	protected final ResourceByDateService<?> dateService;
	protected final Logger log;
	protected final ResourceJSONUtil<R> jsonUtil;
	protected final AccessUtil accessUtil;
	protected final String resourceId;

	public ResourceByQueryServlet(ResourceBySourceService<R> sourceService, ResourceJSONUtil<R> jsonUtil,
			AccessUtil accessUtil) {
		this.resourceId = jsonUtil.getTypeId();
		this.sourceService = sourceService;
		// The date service is the same object as sourceService seen through the date interface, or
		// null when it does not implement it; in that case doGet answers any from/to query with
		// BAD_REQUEST.
		this.dateService = sourceService instanceof ResourceByDateService ? (ResourceByDateService<?>) sourceService : null;
		this.jsonUtil = jsonUtil;
		this.accessUtil = accessUtil;
		// One logger per resource type, named after the class plus "." and the type id.
		log = Logger.getLogger(getClass().getName() + "." + resourceId);
	}
	
	public ResourceHandler[] getHandlers() {
		ResourceHandler[] handlers = { new ListResourcesByQuery() };
		return handlers;
	}

	@Operations(operations = ResourceHandler.Operation.Get)
	class ListResourcesByQuery extends ResourceHandler {

		@Override
		public String getResourceURI() {
			// The URI has no capture groups, so nothing in the resources array is used and all
			// input comes from the query string.
			return resourceId + "/sourceIds";
		}
		
		@Override
		@Description("Get resources by source query params: sourcetypeid, branchid, optional sourceid, optional from/to (yyyy-MM-dd).")
		@Parameters(parameters = {
				@Parameter(name = SOURCE_TYPE_ID_PARAMETER, description = "REQUIRED: source type id"),
				@Parameter(name = SOURCE_ID_PARAMETER, description = "OPTIONAL: source id"),
				@Parameter(name = BRANCH_ID_PARAMETER, description = "REQUIRED: branch id"),
				@Parameter(name = FROM_PARAMETER, description = "OPTIONAL: date from"),
				@Parameter(name = TO_PARAMETER, description = "OPTIONAL: date to"),
				@Parameter(name = "since", description = "OPTIONAL: since timestamp"),
				@Parameter(name = "additionalfields", description = "OPTIONAL: list x,y,z of additional fields to include"),
				@Parameter(name = "includedeleted", description = "OPTIONAL: include deleted resources")})
		public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
			// Keys come back lowercased from getQueryMap, so "SourceTypeId=..." still matches the
			// lowercase constants; for a repeated key only the last value survives.
			Map<String, String> prop = getQueryMap(request);
			String sourceTypeId = getRequired(prop, SOURCE_TYPE_ID_PARAMETER);
			String branchId = getRequired(prop, BRANCH_ID_PARAMETER);
			String sourceId = trimToNull(prop.get(SOURCE_ID_PARAMETER));
			String fromValue = trimToNull(prop.get(FROM_PARAMETER));
			String toValue = trimToNull(prop.get(TO_PARAMETER));
			
			// The lookup uses the class's simple name and is case-sensitive, so "Customer"
			// resolves but "customer" is rejected.
			Class<? extends AbstractResource> sourceType = ResourceBySourceServlet.sourceTypeMap.get(sourceTypeId);
			if (sourceType == null) {
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Unknown source type id <" + sourceTypeId + ">");
			}
			
			ResourceBranchFilter branch = ResourceBranchFilter.getInstance(branchId);
			// When VersionUtil finds a since date in the query, the branch filter is narrowed to
			// it before any path is chosen.
			Date since = VersionUtil.getVersionDate(prop);
			if (since != null) {
				branch = branch.since(since);
			}
			
			// Boolean.parseBoolean is true only for "true" in any letter case; an absent or other
			// value leaves the filter unchanged.
			boolean includeDeleted = Boolean.parseBoolean(prop.get("includedeleted"));
			if (includeDeleted) {
				branch = branch.includeDeleted();
			}
			// Either bound alone makes this a date query. Without dates a sourceid is mandatory;
			// with dates it is optional and decides between the type-wide and the source-bound
			// lookup.
			boolean hasDateQuery = fromValue != null || toValue != null;
			if (!hasDateQuery) {
				if (sourceId == null) {
					throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Missing query parameter '" + SOURCE_ID_PARAMETER + "'");
				}
				return handleBySourceNoDate(this, request, sourceType, sourceId, branch);
			} else {
				if (dateService == null) {
					throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
							"Date query not supported for resource type <" + resourceId + ">");
				}
				LocalDate from;
				LocalDate to;
				// A ParseException from either bound becomes BAD_REQUEST, and the message echoes
				// both raw values separated by "/".
				try {
					from = DateFormatter.parseDateOrNull(fromValue);
					to = DateFormatter.parseDateOrNull(toValue);
				} catch (ParseException e) {
					throw new ResourceException(ResourceException.Reason.BAD_REQUEST,"dates could not be parsed: '" + fromValue + "/" + toValue + "'");
				}
				if (sourceId == null) {
					return handleByTypeDate(this, request, sourceType, from, to, branch);
				} else {
					// Only the source-plus-date path tags the branch filter with the requesting
					// employee's id; when no employee is found the filter stays as it was.
					Employee requestedBy = accessUtil.getEmployee(request);
					if (requestedBy != null) {
						branch = branch.requestedBy(requestedBy.getId());
					}
					// since is passed separately because this path also filters on it in memory
					// after the date lookup.
					return handleBySourceDate(this, request, prop, sourceType, sourceId, from, to, branch, since);
				}
			}
		}
	}
	
	/**
	 * The service's result is kept only where it accepts the item for by-source requests, then
	 * access-filtered and audited. This method re-reads the query string itself to obtain
	 * additionalfields.
	 */
	private JSONObject handleBySourceNoDate(final ResourceHandler handler, HttpServletRequest request, Class<? extends AbstractResource> sourceType,
			String sourceId, ResourceBranchFilter branch) throws ResourceException, JSONException {
		List<R> list = sourceService.getResourcesBySource(sourceType, sourceId, branch).stream()
				.filter(r -> sourceService.includeInBySourceRequest(r)).collect(Collectors.toList());
		list = ResourceServlet.filterByAccess(accessUtil, jsonUtil, request, list);
		ResourceServlet.auditBySourceAccess(accessUtil, request, sourceType, sourceId, list);
		// With additionalfields absent, "" splits into a one-element array holding ""; "a,b" gives
		// ["a","b"].
		String[] additionalFields = getQueryMap(request).getOrDefault("additionalfields", "").split(",");
		return jsonUtil.getResourcesAsJSON(list, additionalFields);
	}
	
	/**
	 * Unlike the two source-bound paths, this one does no includeInBySourceRequest filtering,
	 * writes no audit record and passes no additional fields to the JSON conversion.
	 */
	private JSONObject handleByTypeDate(final ResourceHandler handler, HttpServletRequest request, Class<? extends AbstractResource> sourceType,
			LocalDate from, LocalDate to, ResourceBranchFilter branch) throws ResourceException , JSONException {
		// The unchecked cast relies on dateService being the same object as the R-typed
		// sourceService.
		List<R> list = (List<R>) dateService.getResourcesBySource(sourceType, from, to, branch);
		list = ResourceServlet.filterByAccess(accessUtil, jsonUtil, request, list);
		return jsonUtil.getResourcesAsJSON(list);
	}
	
	private JSONObject handleBySourceDate(final ResourceHandler handler, HttpServletRequest request, Map<String, String> prop, 
			Class<? extends AbstractResource> sourceType, String sourceId, LocalDate from, LocalDate to, 
			ResourceBranchFilter branch, Date since) throws ResourceException, JSONException {
		List<R> list = (List<R>) dateService.getResourcesBySource(sourceType, sourceId, from, to, branch);
		// Keeps only resources modified strictly after since, so a resource whose modified time
		// equals since is dropped.
		if (since != null) {
			list = list.stream()
					.filter(r -> since.before(r.getVersion().getModified()))
					.collect(Collectors.toList());
		}
		// Access filtering and auditing come after the since filter, so the audit covers exactly
		// the resources that are returned.
		list = ResourceServlet.filterByAccess(accessUtil, jsonUtil, request, list);
		ResourceServlet.auditBySourceAccess(accessUtil, request, sourceType, sourceId, list);
		String[] additionalFields = prop.getOrDefault("additionalfields", "").split(",");
		JSONObject json = jsonUtil.getResourcesAsJSON(list, additionalFields);
		// The extra data is added to the already-built JSON, based on the source type and the
		// final filtered list.
		jsonUtil.addPiggyBag(sourceType, list, json);
		return json;
	}

	
	/**
	 * An absent, empty or whitespace-only value fails with BAD_REQUEST naming the key; otherwise
	 * the trimmed value is returned.
	 */
	private static String getRequired(Map<String, String> prop, String key) throws ResourceException {
		String value = trimToNull(prop.get(key));
		if (value == null) {
			throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Missing query parameter '" + key + "'");
		}
		return value;
	}
	
	/**
	 * For example, "  abc " becomes "abc" and "   " becomes null.
	 */
	private static String trimToNull(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}
	
	/**
	 * Empty segments such as the middle of "a=1&&b=2" are skipped. A part with no '=' or with '='
	 * first (for example "flag" or "=x") rejects the whole query. The split is at the first '=',
	 * so "a=b=c" yields key "a" and value "b=c". Keys and values are URL-decoded as UTF-8, so '+'
	 * becomes a space, but only keys are lowercased, and a later duplicate key overwrites an
	 * earlier one.
	 */
	private static Map<String, String> getQueryMap(HttpServletRequest request) throws ResourceException {
		Map<String, String> map = new TreeMap<>();
		String query = request.getQueryString();
		if (query == null || query.isBlank()) {
			return map;
		}
		for (String part : query.split("&")) {
			if (part == null || part.isBlank()) {
				continue;
			}
			int separator = part.indexOf('=');
			if (separator <= 0) {
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Malformed query string " + query);
			}
			String key = URLDecoder.decode(part.substring(0, separator), StandardCharsets.UTF_8).toLowerCase();
			String value = URLDecoder.decode(part.substring(separator + 1), StandardCharsets.UTF_8);
			map.put(key, value);
		}
		return map;
	}
}

/*
 * Serves a GET endpoint that lists resources linked to a source, chosen by query parameters. The
 * nested handler parses the raw query string into a map with lowercase keys and checks the
 * required source type and branch ids. It builds a branch filter from the optional since and
 * includedeleted values, then picks one of three private paths: by source id without dates, by
 * source type within dates, or by source id within dates. Each path fetches a list, may narrow it
 * by the caller's allowed resource groups, and serializes it with the shared JSON helper. Only the
 * undated path writes an audit entry.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceByDateService;
import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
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
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ResourceByQuery servlet can be used to get all resources connected to a source of a specific source type,
 * optionally limited to a date interval.
 * <p>
 * Syntax is the following: <code>$resourceId/sourceIds?sourcetypeid=...&amp;branchid=...</code>
 * </p>
 * <p>
 * Provides one operations:
 * <code>GET</code><br/>
 * Parameters are given as query parameters.
 * </p>
 */
public class ResourceByQueryServlet<R extends AbstractResource> {

  /**
   * Query keys are lowercased in getQueryMap, so these names must stay lowercase to be found.
   */
  public static final String SOURCE_TYPE_ID_PARAMETER = "sourcetypeid";
  public static final String SOURCE_ID_PARAMETER = "sourceid";
  public static final String BRANCH_ID_PARAMETER = "branchid";
  public static final String FROM_PARAMETER = "from";
  public static final String TO_PARAMETER = "to";
  protected final ResourceBySourceService<R> sourceService;
  /**
   * This is the same object as sourceService when that service also implements the date interface,
   * otherwise null. Any from/to query is rejected while it is null.
   */
  protected final ResourceByDateService<?> dateService;
  protected final Logger log;
  protected final ResourceJSONUtil<R> jsonUtil;
  protected final AccessUtil accessUtil;
  protected final String resourceId;

  // Date queries are only supported when the source service is also a ResourceByDateService.
  public ResourceByQueryServlet(ResourceBySourceService<R> sourceService,
                                ResourceJSONUtil<R> jsonUtil, AccessUtil accessUtil) {
    this.resourceId = jsonUtil.getTypeId();
    this.sourceService = sourceService;
    this.dateService = sourceService instanceof ResourceByDateService ? (ResourceByDateService) sourceService : null;
    this.jsonUtil = jsonUtil;
    this.accessUtil = accessUtil;
    // The logger is named after the runtime class plus the resource type id, so subclasses and
    // each resource type log under separate names.
    this.log = Logger.getLogger(getClass().getName() + "." + resourceId);
  }

  /**
   * Exposes a single handler. It is an inner class, so it reads this servlet's services and
   * resource id directly.
   */
  public ResourceHandler[] getHandlers() {
    return new ResourceHandler[]{
        new ListResourcesByQuery()};
  }

  @Operations(operations = {ResourceHandler.Operation.Get})
  class ListResourcesByQuery extends ResourceHandler {

    @Override
    public String getResourceURI() {
      // The relative URI is built from the type id reported by the JSON helper at construction.
      return ResourceByQueryServlet.this.resourceId + "/sourceIds";
    }

    /**
     * This is the general-purpose method to get all resources that has a connection to the source id represented by
     * SOURCE_TYPE_ID, SOURCE_ID, BRANCH_ID
     * @param request The request holding the query parameters
     * @param resources Remaining URI parts, not used
     * @return The serialized JSON representation
     * @throws ResourceException if a parameter is missing or invalid
     */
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
        @Parameter(name = "includedeleted", description = "OPTIONAL: include deleted ressources")})
    public JSONObject doGet(HttpServletRequest request, String[] resources)
        throws ResourceException, JSONException {

      // Built from the raw query string rather than request parameters. Keys are therefore
      // case-insensitive, and a repeated key keeps its last value.
      Map<String, String> prop = getQueryMap(request);

      // Blank or whitespace-only values count as missing and give BAD_REQUEST.
      String sourceTypeId = getRequired(prop, SOURCE_TYPE_ID_PARAMETER);
      String branchId = getRequired(prop, BRANCH_ID_PARAMETER);
      String sourceId = trimToNull(prop.get(SOURCE_ID_PARAMETER));
      String fromValue = trimToNull(prop.get(FROM_PARAMETER));
      String toValue = trimToNull(prop.get(TO_PARAMETER));

      // An id absent from the shared map is rejected. Unlike the other checks, this one uses the
      // exception's single-argument constructor with no reason.
      Class<? extends AbstractResource> sourceType = ResourceBySourceServlet.sourceTypeMap.get(sourceTypeId);
      if (sourceType == null) {
        throw new ResourceException("Unknown source type id <" + sourceTypeId + ">");
      }
      ResourceBranchFilter branch = ResourceBranchFilter.getInstance(branchId);
      // The since value narrows the branch filter here. On the dated source-id path it is also
      // applied to the fetched list.
      Date since = VersionUtil.getVersionDate(prop);
      if (since != null) {
        branch = branch.since(since);
      }

      // An absent value, or any value other than true (ignoring case), leaves deleted resources
      // out.
      boolean includeDeleted = Boolean.parseBoolean(prop.get("includedeleted"));
      if (includeDeleted) {
        branch = branch.includeDeleted();
      }

      // Either bound alone is enough to take the dated paths; for example, a query with only from
      // set still counts as a date query.
      boolean hasDateQuery = fromValue != null || toValue != null;

      // Without dates a source id is mandatory, since there is no type-wide undated listing.
      if (!hasDateQuery) {
        if (sourceId == null) {
          throw new ResourceException(ResourceException.Reason.BAD_REQUEST,"Missing query parameter 'sourceid'");
        }
        return handleBySourceNoDate(this, request, sourceType, sourceId, branch);
      }

      // Checked before parsing, so an unsupported type reports that rather than a date format
      // problem.
      if (dateService == null) {
        throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
            "Date query not supported for resource type <" + resourceId + ">");
      }

      LocalDate from;
      LocalDate to;
      try {
        from = DateFormatter.parseDateOrNull(fromValue);
        to = DateFormatter.parseDateOrNull(toValue);
      } catch (ParseException e) {
        throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
            "dates could not be parsed: '" + fromValue + "/" + toValue + "'");
      }

      // With no source id, everything of the source type in the date range is listed. The
      // requesting employee is not added to the filter on this path.
      if (sourceId == null) {
        return handleByTypeDate(this, request, sourceType, from, to, branch);
      } else {
        // Only the dated source-id path tags the filter with the caller's employee id. An
        // unidentified caller leaves the filter untagged.
        Employee requestedBy = accessUtil.getEmployee(request);
        if (requestedBy != null) {
          branch = branch.requestedBy(requestedBy.getId());
        }
        return handleBySourceDate(this, request, prop, sourceType, sourceId, from, to, branch, since);
      }
    }
  }

  private JSONObject handleBySourceNoDate(ResourceHandler handler, HttpServletRequest request,
                                          Class<? extends AbstractResource> sourceType, String sourceId, ResourceBranchFilter branch)
      throws ResourceException, JSONException {

    // Results are first narrowed by the service's own includeInBySourceRequest rule, before any
    // group filtering.
    List<R> list = sourceService.getResourcesBySource(sourceType, sourceId, branch)
        .stream()
        .filter(r -> sourceService.includeInBySourceRequest(r))
        .collect(Collectors.toList());

    // Group filtering runs only when the handler enables it and the caller has a non-empty set of
    // allowed groups. A null or empty set leaves the list unfiltered.
    if (handler.isFilterResourcesEnabled()) {
      Set<String> groups = accessUtil.getAllowedResourceGroupsFilter(request);
      if (groups != null && !groups.isEmpty()) {
        list = ResourceGroupUtil.filterResources(list, groups);
      }
    }

    // Employee, source group (nice-to-have), and source id is a tuple that can be used to identify if
    // information is content is relevant.
    auditLog(accessUtil.getEmployee(request), sourceType, sourceId, list);

    return jsonUtil.getResourcesAsJSON(list);
  }

  private JSONObject handleByTypeDate(ResourceHandler handler, HttpServletRequest request,
                                      Class<? extends AbstractResource> sourceType, LocalDate from, LocalDate to,
                                      ResourceBranchFilter branch)
      throws ResourceException, JSONException {
    // Cast to List<R> because dateService carries a wildcard type. It is the same object as
    // sourceService.
    List<R> list = (List<R>) dateService.getResourcesBySource(sourceType, from, to, branch);
    if (handler.isFilterResourcesEnabled()) {
      Set<String> groups = accessUtil.getAllowedResourceGroupsFilter(request);
      if (groups != null && !groups.isEmpty()) {
        list = ResourceGroupUtil.filterResources(list, groups);
      }
    }
    // Unlike the source-id paths, this path writes no audit entry and passes no additional fields.
    // It also makes no addPiggyBag call.
    return jsonUtil.getResourcesAsJSON(list);
  }

  private JSONObject handleBySourceDate(ResourceHandler handler, HttpServletRequest request, Map<String, String> prop,
                                        Class<? extends AbstractResource> sourceType, String sourceId, LocalDate from, LocalDate to,
                                        ResourceBranchFilter branch, Date since)
      throws ResourceException, JSONException {
    List<R> list = (List<R>) dateService.getResourcesBySource(sourceType, sourceId, from, to, branch);

    // Keeps only resources modified strictly after since, so one modified exactly at since is
    // dropped.
    if (since != null) {
      list = list.stream()
          .filter(r -> since.before(r.getVersion().getModified()))
          .collect(Collectors.toList());
    }

    // A resourcegroups parameter with any value, even an empty one, forces group filtering here
    // even when the handler has it disabled.
    if (handler.isFilterResourcesEnabled() || prop.get("resourcegroups") != null) {
      Set<String> groups = accessUtil.getAllowedResourceGroupsFilter(request);
      if (groups != null && !groups.isEmpty()) {
        list = ResourceGroupUtil.filterResources(list, groups);
      }
    }

    // Takes comma-separated names; for example, additionalfields=a,b yields the array {a, b},
    // which is passed to the serializer.
    String[] additionalFields = prop.getOrDefault("additionalfields","").split(",");
    JSONObject json = jsonUtil.getResourcesAsJSON(list, additionalFields);

    // Adds extra data for the listed resources into the same JSON object, so it must run after
    // serialization.
    jsonUtil.addPiggyBag(sourceType, list, json);
    return json;
  }

  /**
   * Writes one entry per request, using the first resource's runtime class as the resource type.
   * Nothing is logged for an unidentified caller or an empty result.
   */
  private void auditLog(Employee employee, Class<? extends AbstractResource> sourceType, String sourceId, List<R> list) {
    if (employee != null && !list.isEmpty()) {
      accessUtil.getAuditLogger().addBySourceLog(employee, list.get(0).getClass(), sourceType, sourceId);
    }
  }

  private static String getRequired(Map<String, String> prop, String key) throws ResourceException {
    String value = trimToNull(prop.get(key));
    if (value == null) {
      throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
          "Missing query parameter '" + key + "'");
    }
    return value;
  }

  /**
   * Returns null for null, empty or whitespace-only input, and otherwise the trimmed value; for
   * example, " 42 " gives "42".
   */
  private static String trimToNull(String value) {
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  /**
   * Splits on '&', then on the first '=', and URL-decodes both sides as UTF-8. Blank parts, such
   * as the middle of x=1&&y=2, are skipped.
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
      // A part with no '=' or with an empty key, such as flag or =1, rejects the whole query. An
      // empty value such as sourceid= is accepted and later trimmed to null.
      if (separator <= 0) {
        throw new ResourceException(ResourceException.Reason.BAD_REQUEST,
            "Malformed query string " + query);
      }
      String key = URLDecoder.decode(part.substring(0, separator), StandardCharsets.UTF_8)
          .toLowerCase();
      // Only the first '=' splits the part, so a value may itself contain '='; for example, k=a=b
      // gives the value a=b.
      String value = URLDecoder.decode(part.substring(separator + 1), StandardCharsets.UTF_8);
      map.put(key, value);
    }
    return map;
  }

}

/*
 * Exposes one resource type over HTTP as a set of handlers, each bound to a URI under the type id:
 * a versioned bulk listing and bulk update, single-resource read and update, a pull of a resource
 * to trunk, a deprecated single-property update, and a resource history read and delete. The
 * handlers are inner classes sharing the outer service, JSON helper, access helper and logger, so
 * they must be obtained through getHandlers on a constructed servlet. Reads run results through
 * resource-group access filters and can write audit entries. Writes turn request JSON into
 * versioned updates, then re-read the stored result to build the response.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ForbiddenException;
import dk.jalrolix.dispatch.resource.InvalidUpdateException;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.webservices.utils.AccessUtil;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.VersionUtil;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.Parameter;
import dk.au.perpos.core.webservice.ParameterMap;
import dk.au.perpos.core.webservice.Parameters;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;
import dk.au.perpos.core.webservice.ServletUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The servlet for handling the resource web requests
 */
public class ResourceServlet<R extends AbstractResource> {
    /**
     * Query parameter holding a comma-separated list of extra fields to include in the JSON; a
     * missing parameter becomes an array with one empty string after splitting.
     */
    public static final String ADDITIONALFIELDS = "additionalfields";
    public static final String INCLUDE_DELETED = "includedeleted";
    protected final Logger log;
    protected ResourceService<R> resourceService;
    protected ResourceJSONUtil<R> jsonUtil;
    protected AccessUtil accessUtil;
    /**
     * Type id taken from the JSON helper; it prefixes every handler URI and is part of the
     * lookback-limit property key and of the logger name.
     */
    protected String resourceId;
    /**
     * Milliseconds subtracted from the client's since timestamp, so a listing re-reads changes
     * made shortly before it.
     */
    private long resourceStreamLookback;
    /**
     * Maximum age in minutes of what a listing may reach back to; a negative value means no limit.
     */
    private int resourceStreamLookbackLimit;

    public ResourceServlet(ResourceService<R> resourceService, ResourceJSONUtil<R> jsonUtil, AccessUtil accessUtil, PropertyUtils propertyUtils) {
        this.resourceId = jsonUtil.getTypeId();
        this.resourceService = resourceService;
        this.jsonUtil = jsonUtil;
        this.accessUtil = accessUtil;
        // With the default of 1000 the listing re-reads the last second before since.
        this.resourceStreamLookback = propertyUtils.getInt("resourceStreamLookback", 1000); // 1 second as default
        // The key is built per type; for a type id "x" it reads
        // "dk.jalrolix.dispatch.x.resourceStreamLookbackTimeLimitMinutes".
        this.resourceStreamLookbackLimit = propertyUtils.getInt("dk.jalrolix.dispatch." + this.resourceId + ".resourceStreamLookbackTimeLimitMinutes", -1); // -1 if not defined
        // The type id is appended to the class name so each resource type logs under its own
        // logger.
        this.log = Logger.getLogger(this.getClass().getName() + "." + this.resourceId);
    }

    /**
     * Builds new handler instances on each call; they are inner classes, so they all read this
     * servlet's fields.
     */
    public ResourceHandler[] getHandlers() {
        return new ResourceHandler[]{
                new ListResources(),
                new HandleResource(),
                new HandleResourcePull(),
                new HandleResourceProperty(),
                new HandleResourceHistory()
        };
    }

    /**
     * Decides whether a resource passes the group filter: a null filter means unrestricted and
     * always passes; an empty filter means no groups are allowed and always fails. Otherwise the
     * resource passes if it has an "rgroup" property, if empty-group filtering is turned off for
     * the type, or if its groups are accepted by the filter.
     */
    protected static <R extends AbstractResource> boolean filterEmptyResourceGroups(ResourceJSONUtil<R> jsonUtil, R resource, Set<String> resourceGrpFilter) {
        if (resourceGrpFilter == null) return true;
        if (resourceGrpFilter.isEmpty()) return false;

        return resource.getProperty("rgroup") != null
                || !jsonUtil.isEmptyResourceGroupsFilterEnabled()
                || ResourceGroupUtil.filterAcceptsResources(jsonUtil.getResourceGroups(resource), resourceGrpFilter);
    }

    /**
     * Applies the caller's allowed resource groups to a list. An empty list or a null filter
     * returns the input list itself; otherwise the list is filtered by group and then by the
     * empty-group rule above.
     */
    protected static <R extends AbstractResource> List<R> filterByAccess(AccessUtil accessUtil, ResourceJSONUtil<R> jsonUtil, HttpServletRequest req, List<R> resources) {
        if (resources.isEmpty()) return resources;
        Set<String> resourceGrpFilter = accessUtil.getAllowedResourceGroupsFilter(req);
        if (resourceGrpFilter == null) return resources;

        return ResourceGroupUtil.filterResources(resources, resourceGrpFilter)
                .stream()
                .filter(r -> filterEmptyResourceGroups(jsonUtil, r, resourceGrpFilter))
                .toList();
    }

    /**
     * Writes a by-source audit entry only if an employee is known, the resource type is audited,
     * the caller is limited to some groups, and the source resource exists but lies outside those
     * groups.
     */
    protected static <R extends AbstractResource> void auditBySourceAccess(AccessUtil accessUtil, HttpServletRequest req, Class<? extends AbstractResource> sourceType, String sourceId, List<R> resources) {
        if (resources.isEmpty()) return;
        Employee employee = accessUtil.getEmployee(req);
        if (employee == null) return;
        // The type of the whole list is taken from its first element, so callers pass lists of one
        // type.
        Class<? extends AbstractResource> resourceType = resources.get(0).getClass();
        if (!accessUtil.getAuditLogger().isAuditResourceType(resourceType)) return;
        Set<String> allowedResourceGroups = accessUtil.getAllowedResourceGroupsFilter(req);
        if (allowedResourceGroups == null) return; // user has access to all source

        AbstractResource source = accessUtil.getResourceById(sourceType, sourceId);
        // A source that cannot be found ends the method without an audit entry.
        if (source == null || ResourceGroupUtil.filterAcceptsResources(source, allowedResourceGroups)) return;

        accessUtil.getAuditLogger().addBySourceLog(employee, resourceType, sourceType, sourceId);
    }

    /**
     * Handler for the collection URI: GET streams changes since a version, PUT applies several
     * updates in one call.
     */
    @Operations(operations = {ResourceHandler.Operation.Get, ResourceHandler.Operation.Put})
    class ListResources extends ResourceHandler {

        @Override
        public String getResourceURI() {
            return resourceId + "/ids";
        }

        @Description("Get the list of resources")
        @Parameters(parameters = {@Parameter(name = "since", description = "since timestamp"), @Parameter(name = "limit", description = "OPTIONAL: limit of returned resources")})
        public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
            // No JSON object is built here; the listing is written in doStreamGet.
            return null;
        }

        // Streams resources changed since the client's version. If an error message is already
        // set, the superclass writes the response.
        public void doStreamGet(Writer writer, HttpServletRequest request, String[] resources, Optional<String> errorMsg, String callback) throws IOException, ResourceException, JSONException {
            if (errorMsg.isPresent()) {
                super.doStreamGet(writer, request, resources, errorMsg, callback);
                return;
            }
            Map<String, String> prop = ParameterMap.getParameterMap(request);
            Date since = VersionUtil.getVersionDate(prop);
            // Without a since value there is no baseline to compare against, so the request is
            // rejected as bad.
            if (since == null) {
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Since parameter not included.");
            }
            Integer temp = VersionUtil.getLimit(prop);
            int limit;
            // A missing limit becomes 0 before it is passed to the limit filter.
            if (temp == null) limit = 0;
            else limit = temp;

            // If since is not before the current version, the client is up to date: an empty list
            // is streamed with the current version and a null delivered version.
            List<R> resourceList = Collections.emptyList();
            Date currentVersion = resourceService.getCurrentVersion().getModified();
            Date deliveredVersion = null;
            if (since.before(currentVersion)) {
                User user = accessUtil.getUser(request);
                Set<String> filter = accessUtil.getAllowedResourceGroupsFilter(request);
                // The group filter is only switched on when the caller has a restricted group set.
                ResourceFilter.ResourceGroupFilter resourceGroupFilter = new ResourceFilter.ResourceGroupFilter(filter, filter != null, jsonUtil.acceptEmptyResourceGroups());
                ResourceFilter.ResourceIdFilter resourceIdFilter = new ResourceFilter.ResourceIdFilter(accessUtil.getResourceIdsFilter(request));
                // A one-element list serves as a mutable holder, because the lambda below can only
                // capture effectively final variables.
                List<Date> versionByResources = new ArrayList<>(1);
                versionByResources.add(null); // null until a resource version has been seen
                // For a 60-minute limit, earliest is now minus 3,600,000 ms; a negative limit
                // gives 0, meaning no floor.
                long earliest = resourceStreamLookbackLimit < 0 ? 0 : System.currentTimeMillis() - (resourceStreamLookbackLimit * 1000 * 60L);
                // Example: since = 10,000 ms with the default 1000 ms lookback gives 9,000 ms,
                // unless earliest is later, in which case earliest is used.
                Date versionWithLookback = new Date(Math.max(earliest, since.getTime() - resourceStreamLookback));
                ResourceFilter.DateResourceFilter versionFilter = new ResourceFilter.DateResourceFilter(versionWithLookback);
                // The try-with-resources block closes the service's stream once collection
                // finishes.
                try (Stream<R> resourceStream = resourceService.getResourcesAsStream(versionFilter, new ResourceFilter.LimitResourceFilter(limit), resourceGroupFilter, resourceIdFilter)) {
                    // peek records the newest version among all streamed resources before the
                    // group and initial-request filters run, so the reported version advances even
                    // past resources the caller does not receive.
                    resourceList = resourceStream.peek(r -> versionByResources.set(0, getNewest(versionByResources.get(0), r.getVersion().getModified())))
                            .filter(r -> filterEmptyResourceGroups(jsonUtil, r, filter))
                            .filter(r -> since.getTime() != 0 || resourceService.includeInInitialRequest(r))
                            .collect(Collectors.toList());

                }
                if (versionByResources.get(0) != null) {
                    // The reported version becomes the later of the newest seen resource and the
                    // service's current version.
                    currentVersion = getNewest(versionByResources.get(0), currentVersion);
                }
                // The delivered version is read from the date filter after the stream has been
                // consumed.
                deliveredVersion = versionFilter.getActual();
                // One list audit entry is written for the whole response, if the caller maps to an
                // employee.
                auditLog(accessUtil.getEmployee(user), filter, resourceList);
            }

            jsonUtil.streamResourcesAsJSON(writer, resourceList, currentVersion, deliveredVersion);
        }

        @Description("Update the details of a set of resources")
        public JSONObject doPut(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
            Map<String, String> prop = ParameterMap.getParameterMap(request);
            // Split on commas, so "a,b" yields two fields.
            String[] additionalFields = prop.getOrDefault(ADDITIONALFIELDS, "").split(",");
            JSONObject json = ServletUtil.getJsonFromRequestString(request);

            // The list is filled while parsing, so error messages name the ids collected up to the
            // failure.
            List<ResourceUpdate<R>> resourceUpdates = new LinkedList<>();
            try {
                User user = accessUtil.getUser(request);

                for (JSONObject resourceJson : jsonUtil.getResourcesJSONFromJSON(json)) {
                    String id = jsonUtil.getIdFromJSON(resourceJson);
                    Version v = jsonUtil.getVersionFromJSON(resourceJson);
                    VersionModifier vm = accessUtil.getVersionModifier(v, user);
                    // Each entry becomes either a deletion (state Deleted), a property-only
                    // update, or a full replacement parsed from the JSON.
                    if (v.getState() == Version.State.Deleted) {
                        resourceUpdates.add(ResourceUpdate.getResourceDeletion(id, Map.of(), vm));
                    } else if (jsonUtil.isPropertyUpdateOnly(resourceJson)) {
                        Map<String, String> properties = jsonUtil.getPropertiesFromJSON(resourceJson);
                        resourceUpdates.add(ResourceUpdate.getResourcePropertyUpdate(id, properties, vm));
                    } else {
                        R r = jsonUtil.getResourceFromJSON(resourceJson);
                        resourceUpdates.add(ResourceUpdate.getResourceUpdate(r, vm));
                    }
                }

                // All collected updates are handed to the service in a single call.
                resourceService.setResources(resourceUpdates);

                // Each updated resource is re-read from the branch that matches its tentative
                // flag; missing ones are dropped and the rest are sorted by ascending version.
                return jsonUtil.getResourcesAsJSON(resourceUpdates.stream()
                        .map(r -> resourceService.getResource(r.getId(), TentativeFilter.getBranch(r.getVersionModifier().isTentative())))
                        .filter(Objects::nonNull)
                        .sorted((a, b) -> a.getVersion().compareTo(b.getVersion()))
                        .collect(Collectors.toList()),
                        additionalFields);
            } catch (ParseException e) {
                // Exceptions map to response reasons: parse errors and invalid updates become
                // BAD_REQUEST, version conflicts VERSION_CONFLICT, forbidden FORBIDDEN, and
                // anything else INTERNAL_ERROR.
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(resourceUpdates, e));
            } catch (VersionException e) {
                log.log(Level.WARNING, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.VERSION_CONFLICT, msg(resourceUpdates, e));
            } catch (ForbiddenException e) {
                log.log(Level.INFO, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.FORBIDDEN, msg(e.getMessage(), e));
            } catch (InvalidUpdateException e) {
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(resourceUpdates, e));
            } catch (Exception e) {
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.INTERNAL_ERROR, msg(resourceUpdates, e));
            }
        }
    }

    /**
     * Skips logging when no employee is known or nothing was returned; otherwise the type of the
     * first resource is logged together with the group filter.
     */
    private void auditLog(Employee employee, Set<String> resourceGrpFilter, List<R> resourceList) {
        if (employee == null || resourceList.isEmpty()) return;
        accessUtil.getAuditLogger().addListLog(employee, resourceList.get(0).getClass(), resourceGrpFilter);
    }

    /**
     * Returns t1 when it is non-null and not earlier than t2, otherwise t2. Ties go to t1 and a
     * null t1 yields t2; for example, getNewest(null, 5) gives 5 and getNewest(7, 5) gives 7.
     */
    private Date getNewest(Date t1, Date t2) {
        return t1 != null && !t1.before(t2) ? t1 : t2;
    }

    /**
     * Handler for one resource addressed by id: GET reads it and PUT replaces it, updates its
     * properties or deletes it.
     */
    @Operations(operations = {ResourceHandler.Operation.Get, ResourceHandler.Operation.Put})
    class HandleResource extends ResourceHandler {
        @Override
        public String getResourceURI() {
            // The single capture group supplies resources[0] as the id.
            return resourceId + "/ids/([^/]+)";
        }

        @Description("Get the details of a resource")
        @Parameters(parameters = {@Parameter(name = "additionalfields", description = "OPTIONAL: list x,y,z of additional fields to include")})
        public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
            String id = resources[0];
            Map<String, String> prop = ParameterMap.getParameterMap(request);
            String[] additionalFields = prop.getOrDefault(ADDITIONALFIELDS, "").split(",");

            R resource = resourceService.getResource(id);
            if (resource != null) {
                if (accessUtil.getAuditLogger().isAuditResourceType(resource.getClass())) {
                    Set<String> resourceGrpFilter = accessUtil.getAllowedResourceGroupsFilter(request, false);
                    // A lookup is audited when the caller is limited to some groups and the
                    // resource fails either group check; the response is built the same way in
                    // both cases.
                    if (resourceGrpFilter != null && (!ResourceGroupUtil.filterAcceptsResources(resource, resourceGrpFilter) || !filterEmptyResourceGroups(jsonUtil, resource, resourceGrpFilter))) {
                        Employee e = accessUtil.getEmployee(request);
                        if (e != null) {
                            accessUtil.getAuditLogger().addLookupLog(e, resource);
                        }
                    }
                }

                return jsonUtil.getResourceAsJSON(resource, additionalFields);
            }
            // A missing resource is logged at INFO and reported as NOT_FOUND with its id.
            String pattern = "message=%s, resourcetype=%s, id=%s";
            String msg = String.format(pattern, "resource not found", resourceId, id);
            log.log(Level.INFO, msg);
            throw new ResourceException(ResourceException.Reason.NOT_FOUND, "resource not found: '" + id + "'");
        }

        @Description("Update the details of a resource")
        public JSONObject doPut(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
            String id = resources[0];
            Map<String, String> prop = ParameterMap.getParameterMap(request);
            String[] additionalFields = prop.getOrDefault(ADDITIONALFIELDS, "").split(",");
            JSONObject json = ServletUtil.getJsonFromRequestString(request);

            try {
                User user = accessUtil.getUser(request);
                Version v = jsonUtil.getVersionFromJSON(json);
                VersionModifier vm = accessUtil.getVersionModifier(v, user);

                // The version state and the JSON shape choose between delete, property-only update
                // and full set, in that order of precedence.
                if (v.getState() == Version.State.Deleted) {
                    resourceService.deleteResource(id, vm);
                } else if (jsonUtil.isPropertyUpdateOnly(json)) {
                    Map<String, String> properties = jsonUtil.getPropertiesFromJSON(json);
                    resourceService.addResourceProperties(id, properties, vm);
                } else {
                    R r = jsonUtil.getResourceFromJSON(json);
                    resourceService.setResource(r, vm);
                    // On a full set the body id wins over the URL id, so the re-read below fetches
                    // the resource that was actually written.
                    if (!Objects.equals(r.getId(), id)) {
                        log.log(Level.WARNING, "URL and body IDs does not match. Proceeds using body ID, urlId=" + id + ", bodyId=" + r.getId());
                        id = r.getId();
                    }
                }

                // The result is re-read from the branch of the version modifier, so a tentative
                // write returns the tentative copy.
                return jsonUtil.getResourceAsJSON(resourceService.getResource(id, vm.getBranch()), additionalFields);
            } catch (ParseException e) {
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(id, e));
            } catch (VersionException e) {
                log.log(Level.WARNING, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.VERSION_CONFLICT, msg(id, e));
            } catch (ForbiddenException e) {
                log.log(Level.INFO, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.FORBIDDEN, msg(id, e));
            } catch (InvalidUpdateException e) {
                // Unlike the bulk update, invalid updates here are logged at WARNING before being
                // reported as BAD_REQUEST.
                log.log(Level.WARNING, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(id, e));
            } catch (Exception e) {
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.INTERNAL_ERROR, msg(id, e));
            }
        }

    }

    /**
     * Handler that pulls one resource into trunk using the version in the request body.
     */
    @Operations(operations = {ResourceHandler.Operation.Put})
    class HandleResourcePull extends ResourceHandler {
        @Override
        public String getResourceURI() {
            return resourceId + "/pull/([^/]+)";
        }

        @Description("Pull a resource to trunk")
        public JSONObject doPut(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
            String id = resources[0];
            JSONObject json = ServletUtil.getJsonFromRequestString(req);

            try {
                User user = accessUtil.getUser(req);
                Version v = jsonUtil.getVersionFromJSON(json);
                VersionModifier vm = accessUtil.getVersionModifier(v, user);

                resourceService.pullResource(id, vm);
                // The response re-reads the resource with no branch argument, after the pull.
                return jsonUtil.getResourceAsJSON(resourceService.getResource(id));
            } catch (ParseException e) {
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(id, e));
            } catch (VersionException e) {
                log.log(Level.WARNING, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.VERSION_CONFLICT, msg(id, e));
            } catch (ForbiddenException e) {
                log.log(Level.INFO, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.FORBIDDEN, msg(id, e));
            } catch (InvalidUpdateException e) {
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(id, e));
            } catch (Exception e) {
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.INTERNAL_ERROR, msg(id, e));
            }
        }
    }

    /**
     * Joins the update ids with commas, so ids a and b give "a,b" in the message.
     */
    private String msg(List<ResourceUpdate<R>> resources, Exception ex) {
        return msg(resources.stream().map(ResourceUpdate::getId).collect(Collectors.joining(",")), ex);
    }

    /**
     * Produces text such as "type=x, id=a,b, message=…", using the JSON helper's type id.
     */
    private String msg(String id, Exception ex) {
        return "type=" + jsonUtil.getTypeId() + ", id=" + id + ", message=" + ex.getMessage();
    }

    /**
     * Deprecated handler that sets one property taken from the URL path; the value segment may be
     * empty because its pattern is [^/]*.
     */
    @Deprecated
    @Operations(operations = {ResourceHandler.Operation.Put})
    class HandleResourceProperty extends ResourceHandler {
        @Override
        public String getResourceURI() {
            // The three capture groups are id, property id and value, in that order.
            return resourceId + "/ids/([^/]+)/([^/]+)/([^/]*)";
        }

        @Description("Update a property of a resource")
        public JSONObject doPut(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
            String id = resources[0];
            String propertyId = resources[1];
            String value = resources[2];
            JSONObject json = ServletUtil.getJsonFromRequestString(request);

            try {
                User user = accessUtil.getUser(request);
                Version v = jsonUtil.getVersionFromJSON(json);
                VersionModifier vm = accessUtil.getVersionModifier(v, user);

                resourceService.setResourceProperty(id, propertyId, value, vm);
                // The resource is re-read without a branch after the property is set.
                R r = resourceService.getResource(id);

                if (r == null) {
                    throw new ResourceException(ResourceException.Reason.NOT_FOUND, msg(id, new Exception("Resource not found")));
                }
                return jsonUtil.getResourceAsJSON(r);
            } catch (ParseException e) {
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(id, e));
            } catch (VersionException e) {
                log.log(Level.WARNING, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.VERSION_CONFLICT, msg(id, e));
            } catch (ForbiddenException e) {
                log.log(Level.INFO, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.FORBIDDEN, msg(id, e));
            } catch (InvalidUpdateException e) {
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(id, e));
            } catch (Exception e) {
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.INTERNAL_ERROR, msg(id, e));
            }
        }

    }

    /**
     * Handler for a resource's history: GET lists it, DELETE removes it.
     */
    @Operations(operations = {ResourceHandler.Operation.Get, ResourceHandler.Operation.Delete})
    class HandleResourceHistory extends ResourceHandler {
        @Override
        public String getResourceURI() {
            return resourceId + "/resourcehistory/([^/]+)";
        }
        @Description("Get the history of a Resource")
        public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
            String id = resources[0];
            List<R> history = resourceService.getResourceHistory(id);

            // The history is rendered with the service's current version and a delivered date of
            // 0.
            return jsonUtil.getResourcesAsJSON(history, resourceService.getCurrentVersion().getModified(), new Date(0));
        }
        @Description("delete the history of a Resource")
        public JSONObject doDelete(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
            String id = resources[0];
            // Deletes the stored history and returns no JSON body.
            resourceService.deleteResourceHistory(id);
            return null;
        }
    }
}

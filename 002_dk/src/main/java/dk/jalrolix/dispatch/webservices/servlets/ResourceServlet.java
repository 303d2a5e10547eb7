/*
 * Serves one resource type over a REST-style handler framework: getHandlers returns five inner
 * handlers, each matching a URI pattern prefixed with resourceId and working on the shared
 * resourceService, jsonUtil and accessUtil set in the constructor. The list handler streams
 * resources changed since a client timestamp, widened by a configurable lookback and filtered by
 * resource group, id and initial-request rules. The put handlers turn JSON bodies into deletions,
 * property updates or full updates, apply them through ResourceService and then re-read the stored
 * result to return it. Service exceptions are logged and rethrown as ResourceException with a
 * matching reason (bad request, version conflict, forbidden, internal error).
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

public class ResourceServlet<R extends AbstractResource> {

    /**
     * Query parameter holding a comma-separated list of extra fields; when absent, "".split(",")
     * gives an array holding one empty string, not an empty array.
     */
    public static final String ADDITIONALFIELDS = "additionalfields";
    public static final String INCLUDE_DELETED = "includedeleted";

    
    /**
     * Named after the runtime class plus resourceId, so each resource type logs under its own
     * logger.
     */
    protected final Logger log;
    
    
    protected ResourceService<R> resourceService;
    protected ResourceJSONUtil<R> jsonUtil;
    protected AccessUtil accessUtil;
    /**
     * Type id taken from jsonUtil; it prefixes every handler URI and is part of the lookback
     * time-limit property key.
     */
    protected String resourceId;
    /**
     * Milliseconds subtracted from the client's since timestamp before querying, so changes
     * stamped just before it are sent again; defaults to 1000.
     */
    private long resourceStreamLookback;

    /**
     * Upper bound on how far back a stream query may reach, in minutes; any negative value
     * (default -1) disables the bound.
     */
    private int resourceStreamLookbackLimit;
        
    /**
     * jsonUtil is used first, so it must be set before anything else; for a type id "vehicle" the
     * time limit is read from
     * "dk.jalrolix.dispatch.vehicle.resourceStreamLookbackTimeLimitMinutes".
     */
    public ResourceServlet(ResourceService<R> resourceService, ResourceJSONUtil<R> jsonUtil, AccessUtil accessUtil, PropertyUtils propertyUtils) {
        this.resourceId = jsonUtil.getTypeId();
        this.resourceService = resourceService;
        this.jsonUtil = jsonUtil;
        this.accessUtil = accessUtil;
        this.resourceStreamLookback = propertyUtils.getInt("resourceStreamLookback", 1000);
        this.resourceStreamLookbackLimit = propertyUtils.getInt("dk.jalrolix.dispatch."+this.resourceId+".resourceStreamLookbackTimeLimitMinutes", -1);
        this.log = Logger.getLogger(this.getClass().getName() + "." + this.resourceId);
        
    }
    
    /**
     * Builds fresh handler instances on every call; being inner classes, they all read this
     * servlet's fields.
     */
    public ResourceHandler[] getHandlers() {
        return new ResourceHandler[]{ new ListResources(), new HandleResource(), new HandleResourcePull(), new HandleResourceProperty(), new HandleResourceHistory() };
    }
    
    @Operations(operations = { ResourceHandler.Operation.Get, ResourceHandler.Operation.Put })
    class ListResources extends ResourceHandler {

        @Override
        public String getResourceURI() {
            // Matches the collection path, e.g. "vehicle/ids", with no capture groups.
            return resourceId + "/ids";
        }
        
        @Override
        @Description("Get the list of resources")
        @Parameters (parameters = { @Parameter(name = "since", description = "since timestamp") , 
            @Parameter(name = "limit", description = "OPTIONAL: limit of returned resources") } )
        public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
            return null;
        }

        // Writes the list straight to the writer rather than building a JSONObject, using a Stream
        // so resources are filtered as they are read.
        @Override
        public void doStreamGet(Writer w, HttpServletRequest request, String[] resources, Optional<String> originalOutput, String contentType) throws IOException, ResourceException, JSONException {
            // When an output is already supplied, the superclass handles the request and none of
            // the logic below runs.
            if(originalOutput.isPresent()){
                super.doStreamGet(w, request, resources, originalOutput, contentType);
                return;
            }
            Map<String, String> prop = ParameterMap.getParameterMap(request);
            Date version = VersionUtil.getVersionDate(prop);
            // The since timestamp is mandatory; without it the request is rejected as BAD_REQUEST.
            if(version==null) {
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Since parameter not included.");
            }
            Integer limit = VersionUtil.getLimit(prop);
            // A missing limit becomes 0 and is passed on to LimitResourceFilter unchanged.
            if(limit==null) {
                limit = 0;
            }
            // Stays empty when the client is already at or past the current version, so only the
            // current version is written and deliveredVersion stays null.
            List<R> list = Collections.emptyList();
            Date currentVersion = resourceService.getCurrentVersion().getModified();
            Date deliveredVersion = null;
            if(version.before(currentVersion)){
                User user = accessUtil.getUser(request);
                String groupFilter = prop.get("resourcegroups");
                // Group filtering applies only when the feature is enabled and either the user is
                // not an admin or the request names resourcegroups; admins without that parameter
                // see every group.
                boolean filter = isFilterResourcesEnabled() && (!accessUtil.isAdmin(user) || groupFilter != null);
                // With filtering off, an empty set is passed and the group filter is built in its
                // disabled state.
                Set<String> groups = filter ? accessUtil.getAllowedResourceGroupsFilter(request) : Collections.emptySet();
                ResourceFilter.ResourceGroupFilter resourceGroupFilter = new ResourceFilter.ResourceGroupFilter(groups, filter, jsonUtil.acceptEmptyResourceGroups());
                ResourceFilter.ResourceIdFilter resourceIdFilter = new ResourceFilter.ResourceIdFilter(accessUtil.getResourceIdsFilter(request));
                // Single-element list used as a mutable holder, since the lambda below may only
                // capture effectively final variables; it starts as null and ends as the newest
                // modified date seen in the stream.
                List<Date> versionByResources = new ArrayList<>(1);
                versionByResources.add(null);
                // Lower bound for the query: 0 when the limit is disabled, otherwise now minus the
                // limit; e.g. a limit of 30 gives now minus 1,800,000 ms.
                long earliest = resourceStreamLookbackLimit < 0 ? 0 : System.currentTimeMillis() - (resourceStreamLookbackLimit*1000*60L);
                // The later of since minus lookback and the lower bound; e.g. since 10:00:00.500
                // with lookback 1000 gives 09:59:59.500, but with a 30-minute limit at 12:00 the
                // result is 11:30:00.
                Date versionWithLookback = new Date(Math.max(earliest, version.getTime() - resourceStreamLookback));
                ResourceFilter.DateResourceFilter dateFilter = new ResourceFilter.DateResourceFilter(versionWithLookback);
                // try-with-resources closes the service's stream even if filtering or collecting
                // throws.
                try(Stream<R> resourceStream = resourceService.getResourcesAsStream(dateFilter, new ResourceFilter.LimitResourceFilter(limit), resourceGroupFilter, resourceIdFilter)){
                    // peek runs before the filters, so the newest modified date counts resources
                    // that are later dropped; the first filter keeps resources with an rgroup
                    // property or accepted by the empty-group rule, and the second, for since
                    // equal to 0 (initial request), keeps only what the service includes in
                    // initial requests.
                    list = resourceStream.peek(r->versionByResources.set(0,getNewest(versionByResources.get(0), r.getVersion().getModified()))).filter(r->!filter || r.getProperty("rgroup") != null || acceptEmptyResourceGroups(r, groups)).filter(r->version.getTime() !=0 || resourceService.includeInInitialRequest(r)).collect(Collectors.toList());
                }
                // Moves the reported version forward if a streamed resource is newer than the
                // service's current version, so the client's next since does not fall behind what
                // it received.
                if(versionByResources.get(0) != null){
                    currentVersion = getNewest(versionByResources.get(0), currentVersion);
                }
                // Read only after the stream has been consumed, since the date filter is only
                // queried once the query has run.
                deliveredVersion = dateFilter.getActual();
                // Audits only this branch, i.e. only when resources were actually queried.
                auditLog(accessUtil.getEmployee(user), groups, list);
            }
            jsonUtil.streamResourcesAsJSON(w, list,currentVersion, deliveredVersion);
        }

        // Accepts every resource when empty-group filtering is disabled; otherwise
        // ResourceGroupUtil decides from the resource's groups and the allowed set.
        private boolean acceptEmptyResourceGroups(R r, Set<String> groups){
            return !jsonUtil.isEmptyResourceGroupsFilterEnabled() || ResourceGroupUtil.filterAcceptsResources(jsonUtil.getResourceGroups(r), groups);
        }
        
        @Override
        @Description("Update the details of a set of resources")
        public JSONObject doPut(HttpServletRequest request, String[] params) throws ResourceException, JSONException {
            Map<String, String> prop = ParameterMap.getParameterMap(request);
            String[] additionalFields = prop.getOrDefault(ADDITIONALFIELDS, "").split(",");
            JSONObject json = ServletUtil.getJsonFromRequestString(request);
            List<ResourceUpdate<R>> resources = new LinkedList<>();
            try {
                User user = accessUtil.getUser(request);
                for(JSONObject resourceJson : jsonUtil.getResourcesJSONFromJSON(json)){
                    String id = jsonUtil.getIdFromJSON(resourceJson);
                    Version v = jsonUtil.getVersionFromJSON(resourceJson);
                    // The modifier comes from the entry's version and the calling user, so each
                    // entry carries its own branch and tentative flag.
                    VersionModifier vm = accessUtil.getVersionModifier(v, user);
                    if(v.getState()==Version.State.Deleted){
                        resources.add(ResourceUpdate.getResourceDeletion(id, Map.of(), vm));
                    }else if(jsonUtil.isPropertyUpdateOnly(resourceJson)){
                        Map<String, String> properties = jsonUtil.getPropertiesFromJSON(resourceJson);
                        resources.add(ResourceUpdate.getResourcePropertyUpdate(id, properties, vm));
                    }else{
                        R r = jsonUtil.getResourceFromJSON(resourceJson);
                        resources.add(ResourceUpdate.getResourceUpdate(r, vm));
                    }
                }
                // No update is applied until every entry parsed; a parse failure leaves the store
                // unchanged.
                resourceService.setResources(resources);
                // Re-reads each id from the trunk or tentative branch matching its modifier, drops
                // ids no longer present (such as deletions), and sorts by version so the response
                // is ordered oldest to newest.
                return jsonUtil.getResourcesAsJSON(resources.stream().map(r->resourceService.getResource(r.getId(), TentativeFilter.getBranch(r.getVersionModifier().isTentative()))).filter(Objects::nonNull).sorted((a,b)->a.getVersion().compareTo(b.getVersion())).collect(Collectors.toList()), additionalFields);
                
            }catch(ParseException e){
                log.log(Level.SEVERE, e.getMessage(), e);
                // Error messages list every id in the batch, comma-separated, since the failing
                // entry is not known here.
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(resources, e));
            
            }catch(VersionException e){
                log.log(Level.WARNING, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.VERSION_CONFLICT, msg(resources, e));
            
            }catch(ForbiddenException e){
                log.log(Level.INFO, e.getMessage(), e);
                // Unlike the other branches, the id slot of this message holds the exception
                // message, not the batch ids.
                throw new ResourceException(ResourceException.Reason.FORBIDDEN, msg(e.getMessage(), e));
            
            }catch(InvalidUpdateException e){
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(resources, e));
            
            }catch(Exception e){
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.INTERNAL_ERROR, msg(resources, e));
            
            }
        }

        

    }
    
    /**
     * Records one list entry per request, using the class of the first resource and the group
     * filter; nothing is logged for anonymous callers or empty results.
     */
    private void auditLog(Employee employee, Set<String> groupFilter, List<R> list) {
        if(employee==null){
            return;
        }
        if(list.isEmpty()){
            return;
        }
        this.accessUtil.getAuditLogger().addListLog(employee, list.get(0).getClass(), groupFilter);
    }
    
    /**
     * Returns t1 when it is non-null and not before t2, so ties keep t1 and a null t1 yields t2.
     */
    private Date getNewest(Date t1, Date t2){
        return t1!=null && !t1.before(t2) ? t1 : t2;
    }
    
    @Operations(operations = { ResourceHandler.Operation.Get, ResourceHandler.Operation.Put })
    class HandleResource extends ResourceHandler {

        @Override
        public String getResourceURI() {
            // The single capture group becomes resources[0], the resource id.
            return resourceId + "/ids/([^/]+)";
        }
  

        @Override
        @Description("Get the details of a resource")
        @Parameters (parameters = { @Parameter(name = ADDITIONALFIELDS, description = "OPTIONAL: list x,y,z of additional fields to include" ) , 
        } )
        public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
            String id = resources[0];
            Map<String, String> prop = ParameterMap.getParameterMap(request);
            String[] additionalFields = prop.getOrDefault(ADDITIONALFIELDS, "").split(",");
            
            // Audit is written only when a resource was found and the caller maps to an employee.
            R n = resourceService.getResource(id);
            if(n != null) {
              Employee e = accessUtil.getEmployee(request);
              if (e != null){
                accessUtil.getAuditLogger().addLookupLog(e, n);
              }
              return jsonUtil.getResourceAsJSON(n, additionalFields);
            } else {
              String pattern = "message=%s, resourcetype=%s, id=%s";
              String msg = String.format(pattern, "resource not found", resourceId, id);
              // A missing resource is logged at INFO and answered with NOT_FOUND rather than an
              // error.
              log.log(Level.INFO, msg);
              throw new ResourceException(ResourceException.Reason.NOT_FOUND, "resource not found: '" + id + "'");
            }
        }

        @Override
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
                if(v.getState()==Version.State.Deleted){
                    resourceService.deleteResource(id, vm);
                }else if(jsonUtil.isPropertyUpdateOnly(json)){
                    Map<String, String> properties = jsonUtil.getPropertiesFromJSON(json);
                    resourceService.addResourceProperties(id, properties, vm);
                }else{
                    R r = jsonUtil.getResourceFromJSON(json);
                    resourceService.setResource(r, vm);
                    // The resource is already stored under the body's id by this point, so id is
                    // switched to it for the re-read below.
                    if(!Objects.equals(r.getId(), id)){
                        log.log(Level.WARNING, "URL and body IDs does not match. Proceeds using body ID, "
                                + "urlId="+id+", bodyId="+r.getId());
                        id = r.getId();
                    }
                }
                // Re-reads on the modifier's branch so a tentative change is returned as stored
                // rather than the trunk copy.
                return jsonUtil.getResourceAsJSON(resourceService.getResource(id, vm.getBranch()), additionalFields);
            }catch(ParseException e){
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(id, e));
            
            }catch(VersionException e){
                log.log(Level.WARNING, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.VERSION_CONFLICT, msg(id, e));
            
            }catch(ForbiddenException e){
                log.log(Level.INFO, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.FORBIDDEN, msg(id, e));
            
            }catch(InvalidUpdateException e){
                log.log(Level.WARNING, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(id, e));
            
            }catch(Exception e){
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.INTERNAL_ERROR, msg(id, e));
            
            }
        }
    }
   
    @Operations(operations = { ResourceHandler.Operation.Put })
    class HandleResourcePull extends ResourceHandler {
        @Override
        public String getResourceURI() {
            // Single capture group is the id of the resource to pull.
            return resourceId + "/pull/([^/]+)";
        }
  

        @Override
        @Description("Pull a resource to trunk")
        public JSONObject doPut(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
            String id = resources[0];
            JSONObject json = ServletUtil.getJsonFromRequestString(request);
            try {
                User user = accessUtil.getUser(request);
                Version v = jsonUtil.getVersionFromJSON(json);
                VersionModifier vm = accessUtil.getVersionModifier(v, user);
                resourceService.pullResource(id, vm);
                return jsonUtil.getResourceAsJSON(resourceService.getResource(id));
            }catch(ParseException e){
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(id, e));
            
            }catch(VersionException e){
                log.log(Level.WARNING, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.VERSION_CONFLICT, msg(id, e));
            
            }catch(ForbiddenException e){
                log.log(Level.INFO, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.FORBIDDEN, msg(id, e));
            
            }catch(InvalidUpdateException e){
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(id, e));
            
            }catch(Exception e){
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.INTERNAL_ERROR, msg(id, e));
            
            }
        }
    }
    
    /**
     * Joins every update id with commas, e.g. ids a and b give "type=vehicle, id=a,b,
     * message=...".
     */
    private String msg(List<ResourceUpdate<R>> resources, Exception ex){
       return msg(resources.stream().map(ResourceUpdate::getId).collect(Collectors.joining(",")), ex); 
    }
    
    /**
     * Builds the shared error text in the form "type=<typeId>, id=<id>, message=<exception
     * message>".
     */
    private String msg(String id, Exception ex){
       return "type="+jsonUtil.getTypeId()+", id="+id+", message="+ex.getMessage(); 
    }

    @Deprecated
    @Operations(operations = { ResourceHandler.Operation.Put })
    class HandleResourceProperty extends ResourceHandler {
        @Override
        public String getResourceURI() {
            // Three capture groups: id, property name and value; the last uses * so an empty value
            // matches and arrives as "".
            return resourceId + "/ids/([^/]+)/([^/]+)/([^/]*)";
        }
  
        @Override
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
                // Reads back without a branch argument after the property is set.
                R r = resourceService.getResource(id);
                if(r == null){
                    throw new ResourceException(ResourceException.Reason.NOT_FOUND, msg(id, new Exception("Resource not found")));
                }
                return jsonUtil.getResourceAsJSON(r);
            }catch(ParseException e){
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(id, e));
            
            }catch(VersionException e){
                log.log(Level.WARNING, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.VERSION_CONFLICT, msg(id, e));
            
            }catch(ForbiddenException e){
                log.log(Level.INFO, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.FORBIDDEN, msg(id, e));
            
            }catch(InvalidUpdateException e){
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(id, e));
            
            }catch(Exception e){
                log.log(Level.SEVERE, e.getMessage(), e);
                throw new ResourceException(ResourceException.Reason.INTERNAL_ERROR, msg(id, e));
            
            }
        }
    }
    
    @Operations(operations = { ResourceHandler.Operation.Get, ResourceHandler.Operation.Delete })
    class HandleResourceHistory extends ResourceHandler {

        @Override
        public String getResourceURI() {
            // Single capture group is the id whose history is read or deleted.
            return resourceId + "/resourcehistory/([^/]+)";
        }
  

        @Override
        @Description("Get the history of a Resource")
        public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
            String id = resources[0];
            List<R> history = resourceService.getResourceHistory(id);
            // Returns all history entries with the current version and the epoch as delivered
            // version, since no since window applies here.
            return jsonUtil.getResourcesAsJSON(history, resourceService.getCurrentVersion().getModified(), new Date(0));
        }
        
        @Override
        @Description("delete the history of a Resource")
        public JSONObject doDelete(HttpServletRequest req, String[] resources) throws ResourceException, JSONException {
            String id = resources[0];
            // Removes every history entry for the id through the service; no body is returned.
            resourceService.deleteResourceHistory(id);
            return null;
        }
    }
}

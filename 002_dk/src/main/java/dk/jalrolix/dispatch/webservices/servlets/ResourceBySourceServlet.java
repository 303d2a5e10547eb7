/*
 * Serves lists of all type-R resources linked to one source object, named by source type and
 * source id within a branch. A static map, built once when the class loads, links the simple names
 * of twelve source types to their classes; ResourceByDateServlet reads it as well. The single
 * handler resolves the type and builds the branch filter. It then fetches, keeps what
 * service.includeInBySourceRequest accepts, optionally filters by resource group, writes an audit
 * entry and returns JSON.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.PersonalVisit;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.webservices.utils.AccessUtil;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.Parameter;
import dk.au.perpos.core.webservice.ParameterMap;
import dk.au.perpos.core.webservice.Parameters;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Super class for resource servlets returning data based on source.
 */
public class ResourceBySourceServlet<R extends AbstractResource> {

	protected ResourceBySourceService<R> service;

	protected final Logger log;

	protected ResourceJSONUtil<R> jsonUtil;

	protected AccessUtil accessUtil;

	protected String resourceId;

	/**
	 * Static and shared by every instance and by ResourceByDateServlet; it is filled once in the
	 * static block below.
	 */
	@MultiTenantSafe
	protected static Map<String,Class<? extends AbstractResource>> sourceTypeMap;
	
	static {
		// Add relevant source types
		List<Class<? extends AbstractResource>> sourceTypes = new LinkedList<Class<? extends AbstractResource>>();
		sourceTypes.add(Customer.class);
		sourceTypes.add(Employee.class);
		sourceTypes.add(ServiceVisit.class);
		sourceTypes.add(RepeatedServiceVisit.class);
		sourceTypes.add(PersonalVisit.class);
		sourceTypes.add(DayRouteHeader.class);
		sourceTypes.add(ServiceAgreement.class);
		sourceTypes.add(Route.class);
		sourceTypes.add(RotaVisit.class);
		sourceTypes.add(ActivityLog.class);
		sourceTypes.add(Violation.class);
		sourceTypes.add(ExternalResource.class);
		
		// Keys are case-sensitive simple names, so Customer.class is found under "Customer".
		// Collectors.toMap throws IllegalStateException on a duplicate key, so adding a class
		// whose simple name is already listed makes class loading fail.
		sourceTypeMap = sourceTypes.stream().collect(Collectors.toMap( s -> s.getSimpleName(), s -> s));
	}

	/**
	 * Create the resource by source servlet
	 * 
	 * @param empService The backing Java service
	 * @param jsonUtil   The JSON conversion helper for the resource type
	 * @param accessUtil The access helper
	 */
	public ResourceBySourceServlet(ResourceBySourceService<R> empService, ResourceJSONUtil<R> jsonUtil, AccessUtil accessUtil) {
		this.resourceId = jsonUtil.getTypeId();

		this.service = empService;
		this.jsonUtil = jsonUtil;
		this.accessUtil = accessUtil;

		// The logger name takes the runtime subclass name and the resource type id, as in
		// ResourceByDateServlet.
		log = Logger.getLogger(getClass().getName() + "." + resourceId);
	}

	public ResourceHandler[] getHandlers() {
		return new ResourceHandler[] { new ListResourcesBySource() };
	}

	@Operations(operations = { ResourceHandler.Operation.Get})
	class ListResourcesBySource extends ResourceHandler {

		/**
		 * GET - get all resources by source id
		 */
		public ListResourcesBySource() {
			super();
		}

		@Override
		public String getResourceURI() {
			// The three capture groups fill resources[0..2]: source type, source id, branch id.
			return resourceId + "/sourceIds/([^/]+)/([^/]+)/([^/]+)";// <source type>/<source id>/<branch id>
		}
		
		@Override
		@Description("Get the list of Resources by source id <source type>/<source id>/<branch id>.")
		@Parameters(parameters = { @Parameter(name = "includedeleted", description = "OPTIONAL: include deleted ressources") })
		public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {

			Map<String, String> prop = ParameterMap.getParameterMap(request);
			String sourceTypeId = resources[0];
			String sourceId = resources[1];
			String branchId = resources[2];

			// Null for an unlisted or misspelled type, which leads to the exception at the end of
			// the method.
			Class<? extends AbstractResource> sourceType = ResourceBySourceServlet.sourceTypeMap.get(sourceTypeId);

			ResourceBranchFilter branch = ResourceBranchFilter.getInstance(branchId);

			boolean includeDeleted = Boolean.parseBoolean(prop.get("includedeleted"));

			if (includeDeleted) {
				branch = branch.includeDeleted();
			}

			if (sourceType != null) {
				// The service's own inclusion check runs before the group filter, so group
				// filtering only sees resources the service accepts.
				List<R> list = service.getResourcesBySource(sourceType, sourceId, branch)
						.stream()
						.filter(r -> service.includeInBySourceRequest(r))
						.collect(Collectors.toList());

				if (isFilterResourcesEnabled()) {
					Set<String> groups = accessUtil.getAllowedResourceGroupsFilter(request);
					if (groups != null && groups.size() > 0) {
						list = ResourceGroupUtil.filterResources(list, groups);
					}
				}

				// Logged after all filtering, so the entry reflects what is actually returned.
				auditLog(accessUtil.getEmployee(request), sourceType, sourceId, list);

				return jsonUtil.getResourcesAsJSON(list);
			}

			// Thrown without an explicit reason, unlike the date errors in ResourceByDateServlet,
			// which use BAD_REQUEST.
			throw new ResourceException("Unknown source type id <" + sourceTypeId + ">");
		}

		/**
		 * Audit logs the request when it is made by an employee and resources were returned.
		 */
		private void auditLog(Employee employee, Class<? extends AbstractResource> sourceType, String sourceId, List<R> list) {
			if (employee != null && !list.isEmpty()) {
				// The class of the first element stands for the whole list, so the resource type
				// is recorded once per request, not once per resource.
				accessUtil.getAuditLogger().addBySourceLog(employee, list.get(0).getClass(), sourceType, sourceId);
			}
		}
	}
}

/*
 * Serves GET "<resourceId>/sourceIds/<source type>/<source id>/<branch id>", where the URI pattern
 * captures the three segments into resources[0..2]. The class also owns the static sourceTypeMap
 * from simple class name to resource class, which ResourceByQueryServlet reads as well. The
 * handler resolves the type and builds a branch filter, optionally including deleted items. It
 * fetches by source and keeps what the service accepts for by-source requests. It then applies
 * access filtering, adds resource-group filtering for unplanned routes, audits the result and
 * returns it as JSON.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.PersonalVisit;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.command.Command;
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
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceBySourceServlet<R extends AbstractResource> {

	protected ResourceBySourceService<R> service;
	protected final Logger log;
	protected ResourceJSONUtil<R> jsonUtil;
	protected AccessUtil accessUtil;
	protected String resourceId;
	
	/**
	 * Built once during class initialization and then only read by both servlets; unknown names
	 * are looked up as null and rejected by the callers.
	 */
	@MultiTenantSafe
	protected static Map<String, Class<? extends AbstractResource>> sourceTypeMap;
	static {
		List<Class<? extends AbstractResource>> sourceTypes = new LinkedList<>();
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
		sourceTypes.add(Command.class);

		// Keys are simple class names such as "ServiceVisit"; Collectors.toMap would throw
		// IllegalStateException at class initialization if two listed classes shared a simple
		// name.
		sourceTypeMap = sourceTypes
				.stream()
				.collect(Collectors.toMap(Class::getSimpleName, Function.identity()));
	}
	
	public ResourceBySourceServlet(ResourceBySourceService<R> resourceService, ResourceJSONUtil<R> jsonUtil, AccessUtil accessUtil) {
		this.resourceId = jsonUtil.getTypeId();
		service = resourceService;
		this.jsonUtil = jsonUtil;
		this.accessUtil = accessUtil;
		log = Logger.getLogger(getClass().getName() + "." + resourceId);
	}
	
	public ResourceHandler[] getHandlers() {
		ResourceHandler[] handlers = {new ListResourcesBySource()};
		return handlers;
	}
	
	@Operations(operations = ResourceHandler.Operation.Get)
	class ListResourcesBySource extends ResourceHandler {

		@Override
		public String getResourceURI() {
			// Each of the three groups matches any non-empty run without '/', in order source
			// type, source id and branch id.
			return resourceId + "/sourceIds/([^/]+)/([^/]+)/([^/]+)";
		}
		
		@Override
		@Description("Get the list of Resources by source id <source type>/<source id>/<branch id>.")
		@Parameters(parameters = @Parameter(name = "includedeleted", description = "OPTIONAL: include deleted ressources"))
		public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException,
				JSONException {
			// Here parameters come from ParameterMap rather than from raw query parsing, and only
			// includedeleted is read.
			Map<String, String> prop = ParameterMap.getParameterMap(request);
			String sourceTypeId = resources[0];
			String sourceId = resources[1];
			String branchId = resources[2];
			
			Class<? extends AbstractResource> sourceType = sourceTypeMap.get(sourceTypeId);
			if (sourceType == null)
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Unknown source type id <" + sourceTypeId + ">");
			
			ResourceBranchFilter branch = ResourceBranchFilter.getInstance(branchId);
			
			// Only "true" in any letter case widens the filter to deleted resources.
			boolean includeDeleted = Boolean.parseBoolean(prop.get("includedeleted"));
			if (includeDeleted)
				branch = branch.includeDeleted();
			
			List<R> list = service.getResourcesBySource(sourceType, sourceId, branch).stream()
					.filter(r -> service.includeInBySourceRequest(r)).collect(Collectors.toList());

			list = ResourceServlet.filterByAccess(accessUtil, jsonUtil, request, list);
			// apply the resource group filter to unplanned routes
			Set<String> groups = accessUtil.getAllowedResourceGroupsFilter(request);
			// Group filtering applies only when the allowed groups are non-null, the type is Route
			// and the source id is exactly "unplanned"; a null group set leaves the list
			// unchanged. After ResourceGroupUtil narrows the list, filterEmptyResourceGroups makes
			// a second pass.
			if (groups != null && sourceType.equals(Route.class) && sourceId.equals("unplanned")) {
				list = ResourceGroupUtil.filterResources(list, groups)
						.stream()
						.filter(r -> ResourceServlet.filterEmptyResourceGroups(jsonUtil, r, groups))
						.collect(Collectors.toList());
			}
			// The audit runs after every filter, so it records only the resources actually
			// returned.
			ResourceServlet.auditBySourceAccess(accessUtil, request, sourceType, sourceId, list);
			return jsonUtil.getResourcesAsJSON(list);
		}
	}
}

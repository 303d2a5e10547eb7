/*
 * Route service for the module loader: the bind methods store four services, and activate() then
 * builds the SQL storage, wraps it in a cache and hands the cache to the parent activate. Last, it
 * connects each registered event rule to the update streams of routes, employees and route groups.
 * All binds must happen before activate(), which reads every bound field.
 */
package dk.jalrolix.dispatch.route.impl;

import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourceStorageCacheUtil;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRule;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.au.perpos.core.database.DatabaseService;

import java.util.Map;

public class RouteServiceOSGi extends RouteServiceImpl implements CommandProvider, ServerModule {
	
	private DatabaseService databaseService;
	private EmployeeService employeeService;
	private RouteGroupService routeGroupService;
	private PropertyService propertyService;
	
	@Override
	public void activate() {

		PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
		ResourceStorageCacheUtil cacheUtil = new ResourceStorageCacheUtil(propertyUtils);
		
		SQLDatabase routeConn = SQLDatabaseFactory.getConnection(Route.class, propertyService);
		RouteDatabase dbRoute = new RouteDatabase(routeConn);
		// The cache sits in front of RouteDatabase; when the properties are missing, its size
		// falls back to -1 and its group window to 0.
		ResourceStorageCache<Route> dbRouteCache = new ResourceStorageCache<>(dbRoute, propertyUtils);
		// Adjust the cache size
		dbRouteCache.setCacheSize(
				propertyUtils.getInt("dk.jalrolix.dispatch.route.cachesize", -1),
				cacheUtil.getExpireAfterAccessDuration("route"));
		// Group cache for resource queries on specific groups
		dbRouteCache.useResourceGroupCache(propertyUtils.getInt("dk.jalrolix.dispatch.route.cachefilterwindow", 0));
		databaseService.activate(dbRoute, routeConn);
		addPreloadTask(() -> dbRouteCache.preLoadResources(true));
		
		// Passing the cache rather than dbRoute sends service reads and writes through it.
		// RouteServiceImpl.activate also registers the rules, so this call must come before the
		// handler setup below.
		super.activate(dbRouteCache, propertyService);
		
		// Each key is the class a rule handler declares; the three streams cover every type the
		// route rules listen to: Route, Employee and RouteGroup.
		var streams = Map.<Class<? extends AbstractResource>, ResourceEventStream<? extends AbstractResource>>of(
				Route.class, this.resourceUpdated(),
				Employee.class, employeeService.resourceUpdated(),
				RouteGroup.class, routeGroupService.resourceUpdated()
		);
		getEventRules().forEach(r -> ResourceEventRule.setupHandler(r, streams));
	}

	protected void bindDatabaseConnection(DatabaseService conn) {
		this.databaseService = conn;
	}

	protected void bindPropertyService(PropertyService propertyService) {
		this.propertyService = propertyService;
	}

	protected void bindEmployeeService(EmployeeService employeeService) {
		this.employeeService = employeeService;
	}

	protected void bindRouteGroupService(RouteGroupService routeGroupService) {
		this.routeGroupService = routeGroupService;
	}

	@Override
	public String getHelp() {
		return "";
	}
}

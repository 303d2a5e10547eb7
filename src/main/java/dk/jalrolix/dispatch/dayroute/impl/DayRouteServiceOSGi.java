/*
 * Wires the day route service into the server: the bind methods store the database, employee,
 * property and route services, and activate builds SQL-backed storage wrapped in a cache. Activate
 * then starts the inherited service on the cached storage and connects each event rule to the
 * update streams of day route headers, employees and routes. All four bind methods must run before
 * activate, since activate dereferences every bound service.
 */
package dk.jalrolix.dispatch.dayroute.impl;

import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.database.ResourceStorageCacheUtil;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRule;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.au.perpos.core.database.DatabaseService;

import java.util.Map;

/**
 * App module for day route management.
 *
 */
public class DayRouteServiceOSGi extends DayRouteServiceImpl implements CommandProvider, ServerModule {

	private DatabaseService databaseService;
	private EmployeeService employeeService;
	private PropertyService propertyService;
	private RouteService routeService;

	@Override
	public void activate() {
		
		
		PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
		ResourceStorageCacheUtil cacheUtil = new ResourceStorageCacheUtil(propertyUtils);
		
		SQLDatabase conn = SQLDatabaseFactory.getConnection(DayRouteHeader.class, propertyService);
		
		DayRouteHeaderDatabase dayRouteDatabase = new DayRouteHeaderDatabase(conn, employeeService, routeService);
		// The uncached database is registered with the database service together with its
		// connection, while the service itself reads through the cache built next.
		databaseService.activate(dayRouteDatabase, conn);
		
		DayRouteHeaderCache dayRouteDatabaseCached = new DayRouteHeaderCache(dayRouteDatabase, routeService, employeeService, propertyUtils);
		// Cache size falls back to 10000 entries when the property is unset; expiry after access
		// comes from the dayrouteheader setting of the cache utility.
		dayRouteDatabaseCached.setCacheSize(propertyUtils.getInt("dk.jalrolix.dispatch.dayrouteheader.cachesize", 10000), cacheUtil.getExpireAfterAccessDuration("dayrouteheader"));
		// The group cache window falls back to 600000 when the property is unset.
		dayRouteDatabaseCached.useResourceGroupCache(propertyUtils.getInt("dk.jalrolix.dispatch.dayrouteheader.cachefilterwindow", 600000));
		// This must come before the stream setup below, because the inherited activate registers
		// the event rules that getEventRules returns.
		super.activate(dayRouteDatabaseCached, propertyService, routeService, employeeService);
		Map<Class<? extends AbstractResource>, ResourceEventStream<? extends AbstractResource>> streams = Map.of(DayRouteHeader.class, resourceUpdated(),
				Employee.class,employeeService.resourceUpdated(),
				Route.class,routeService.resourceUpdated());

		// Every rule gets the same map keyed by resource type, so a rule can react to changes in
		// day route headers, employees or routes.
		getEventRules().forEach(er -> ResourceEventRule.setupHandler(er, streams));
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
	
	protected void bindRouteService(RouteService routeService) {
		this.routeService = routeService;
	}

	@Override
	public String getHelp() {
		return "";
	}

}

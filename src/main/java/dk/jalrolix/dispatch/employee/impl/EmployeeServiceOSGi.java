/*
 * Assembles the employee storage stack on activation. An SQL connection feeds an EmployeeDatabase,
 * which is wrapped in an EmployeeCache that also listens for location updates from the geo
 * service. Cache sizes come from environment properties, the database is handed to the database
 * service, preloading is queued, and the cache becomes the storage of the inherited service. The
 * bind methods fill the fields that activate reads, so all of them must run before activate.
 */
package dk.jalrolix.dispatch.employee.impl;

import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourceStorageCacheUtil;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRule;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.au.perpos.core.database.DatabaseService;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

import java.util.Map;

public class EmployeeServiceOSGi extends EmployeeServiceImpl implements CommandProvider, ServerModule {

	private GeoLocationService geoService;
	private PropertyService propertyService;
	private DatabaseService databaseService;
	private UserAuthenticationService userAuthenticationService;
	
	private ResourceStorageCache<Employee> dbEmployeeCached;
	
	@Override
	public void activate() {

		PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
		ResourceStorageCacheUtil cacheUtil = new ResourceStorageCacheUtil(propertyUtils);
		
		SQLDatabase employeeConn = SQLDatabaseFactory.getConnection(Employee.class, propertyService);
		EmployeeDatabase dbEmployee = new EmployeeDatabase(employeeConn, geoService);
		dbEmployeeCached = new EmployeeCache(dbEmployee, geoService.resourceUpdated(), propertyUtils);
		// When no property is set, the main cache size defaults to -1, the by-source cache to 1000
		// and the filter window to 0.
		dbEmployeeCached.setCacheSize(
				propertyUtils.getInt("dk.jalrolix.dispatch.admin.employeecachesize", -1),
				cacheUtil.getExpireAfterAccessDuration("admin.employee"));
		dbEmployeeCached.setCacheBySourceSize(ExternalResource.class, propertyUtils.getInt("dk.jalrolix.dispatch.admin.employeebysourcecachesize", 1000));
		dbEmployeeCached.useResourceGroupCache(propertyUtils.getInt("dk.jalrolix.dispatch.admin.employee.cachefilterwindow", 0));
		databaseService.activate(dbEmployee, employeeConn);
		
		// The preload is queued here rather than run; the true argument is passed straight to
		// preLoadResources.
		addPreloadTask(() -> dbEmployeeCached.preLoadResources(true));
		
		// The cache rather than the raw database becomes the storage, so the service's reads go
		// through the cache.
		super.activate(dbEmployeeCached, propertyService, userAuthenticationService);
		
		Map<Class<? extends AbstractResource>, ResourceEventStream<? extends AbstractResource>> streams = Map.of(Employee.class, resourceUpdated());
		// Runs after super.activate, where the authentication-state rule is added. Each rule is
		// wired to this service's own update stream under the Employee type.
		getEventRules().forEach(er -> ResourceEventRule.setupHandler(er, streams));
	}

	protected void bindDatabaseConnection(final DatabaseService conn) {
		this.databaseService = conn;
	}
	
	protected void bindGeoLocationService(final GeoLocationService geoService) {
		this.geoService = geoService;
	}
	
	protected void bindPropertyService(PropertyService propertyService) {
		this.propertyService = propertyService;
	}
	
	protected void bindUserAuthenticationService(final UserAuthenticationService userAuthenticationService) {
		this.userAuthenticationService = userAuthenticationService;
	}
	
	@Override
	public String getHelp() {
		return "\n---Employee Service --\n";
	}

}

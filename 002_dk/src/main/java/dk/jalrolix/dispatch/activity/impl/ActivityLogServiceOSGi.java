/*
 * Wires the activity-log service into the module runtime. The bind methods store each
 * collaborating service, and activate then registers modules, builds cached SQL storage, starts
 * the inherited service and connects its event rules to resource update streams. Every bind method
 * must have run before activate, because activate dereferences each stored service without null
 * checks. One storage object is created per activation and shared by the database service and the
 * cache wrapped around it.
 */
package dk.jalrolix.dispatch.activity.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.impl.storage.ActivityLogDatabase;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourceStorageCacheUtil;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.module.ModuleUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRule;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.au.perpos.core.database.DatabaseService;

import java.util.Map;

public class ActivityLogServiceOSGi extends ActivityLogServiceImpl implements CommandProvider, ServerModule {
	private DatabaseService databaseService;

	private RouteCalendar routeCalender;

	private ServiceAgreementService serviceAgreementService;

	private EmployeeService employeeService;

	private CustomerService customerService;

	private GeoDistanceService distanceService;

	private RotaService rotaService;

	private PropertyService propertyService;

	private RouteService routeService;

	private DayRouteService dayRouteService;

	/**
	 * Typed as a generic provider so bindLocationService can store a LocationService here;
	 * activate passes it on unchanged as the location source.
	 */
	private ResourceProvider<Location> locationService;

	@Override
	public void activate() {
		// The module utility, the connection and every cache setting below are read through
		// propertyService, so it must already be bound.
		ModuleUtil moduleUtil = ModuleUtil.getInstance(propertyService);
		// All three modules are created together only when the dayrouteactivity module is absent,
		// so an existing dayrouteactivity module also suppresses creating dutyroster and
		// timeregistration.
		if (!moduleUtil.exsistsModule("dk.jalrolix.dispatch.dayrouteactivity")) {
			moduleUtil.createModule("dk.jalrolix.dispatch.dayrouteactivity", "dayrouteactivity");
			moduleUtil.createModule("dk.jalrolix.dispatch.dutyroster", "dutyroster");
			moduleUtil.createModule("dk.jalrolix.dispatch.timereg", "timeregistration");
		}
		// The connection is keyed on ActivityLogImpl and shared by the storage built here and by
		// databaseService.activate below.
		Database conn = SQLDatabaseFactory.getConnection(ActivityLogImpl.class, propertyService);
		ActivityLogDatabase storage = new ActivityLogDatabase(conn);

		PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
		ResourceStorageCacheUtil cacheUtil = new ResourceStorageCacheUtil(propertyUtils);
		// Service reads and writes go through this cache; the uncached storage is handed only to
		// databaseService.
		ResourceStorageCache<ActivityLog> dbCached = new ResourceStorageCache<>(storage, propertyUtils);
		// Defaults to 10000 entries when the property is unset; the expire-after-access duration
		// comes from the activitylog settings of cacheUtil.
		dbCached.setCacheSize(propertyUtils.getInt("dk.jalrolix.dispatch.activitylog.cachesize", 10000),
				cacheUtil.getExpireAfterAccessDuration("activitylog"));
		// The group-cache window defaults to 600000 (10 × 60 × 1000) when the property is absent.
		dbCached.useResourceGroupCache(
				propertyUtils.getInt("dk.jalrolix.dispatch.activitylog.cachefilterwindow", 10 * 60 * 1000));

		databaseService.activate(storage, conn);
		// The cached storage becomes the service's store, and the inherited activate creates the
		// event rules that are wired below, so this call must come before the forEach.
		super.activate(routeCalender, routeService, dayRouteService, rotaService, employeeService, distanceService,
				locationService, propertyService, customerService, serviceAgreementService, dbCached);
		// Map.of builds an immutable map and rejects null values, so every bound service must
		// return a non-null update stream here; the keys are the resource classes a rule can
		// subscribe to, including ActivityLog's own stream.
		Map<Class<? extends AbstractResource>, ResourceEventStream<? extends AbstractResource>> streams = Map
				.of(ActivityLog.class, this.resourceUpdated,
						ServiceVisit.class, routeCalender.resourceUpdated(),
						RotaVisit.class, rotaService.resourceUpdated(),
						Route.class, routeService.resourceUpdated(),
						DayRouteHeader.class, dayRouteService.resourceUpdated(),
						Employee.class, employeeService.resourceUpdated(),
						ServiceAgreement.class, serviceAgreementService.resourceUpdated());

		// Each event rule registered during activation is attached to whichever of these streams
		// it needs.
		getEventRules().forEach(er -> ResourceEventRule.setupHandler(er, streams));

	}

	/**
	 * Kept for activate, which passes it to the event rules and reads its update stream for
	 * ServiceVisit.
	 */
	protected void bindCalendarService(RouteCalendar routeCalender) {
		this.routeCalender = routeCalender;
	}

	protected void bindRotaService(RotaService rotaService) {
		this.rotaService = rotaService;
	}

	protected void bindServiceAgreementService(ServiceAgreementService serviceAgreementService) {
		this.serviceAgreementService = serviceAgreementService;
	}

	protected void bindLocationService(LocationService locationService) {
		this.locationService = locationService;
	}

	protected void bindCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}

	protected void bindEmployeeService(EmployeeService employeeService) {
		this.employeeService = employeeService;
	}

	protected void bindGeoDistanceService(GeoDistanceService distanceService) {
		this.distanceService = distanceService;
	}

	/**
	 * Held only to register the storage and its connection during activate.
	 */
	protected void bindDatabaseConnection(DatabaseService conn) {
		this.databaseService = conn;
	}

	protected void bindPropertyService(PropertyService propertyService) {
		this.propertyService = propertyService;
	}

	protected void bindRouteService(RouteService routeService) {
		this.routeService = routeService;
	}

	protected void bindDayRouteService(DayRouteService dayRouteService) {
		this.dayRouteService = dayRouteService;
	}

	@Override
	public String getHelp() {
		// The help text is only a header; it lists no console commands.
		StringBuilder sb = new StringBuilder();
		sb.append("\n---Activity Service --\n\n");
		return sb.toString();
	}

}

/*
 * Connects the activity log service to a component lifecycle: the bind methods store injected
 * services in fields, and activate, which needs every one of them set, uses them. Activation
 * registers the module entries, opens an SQL connection, wraps its storage in a size- and
 * expiry-bounded cache, activates that storage, and passes all dependencies to the base class. It
 * then subscribes each event rule to the update streams of the resource types it watches, keyed by
 * resource class. getHelp supplies the console help text.
 */
package dk.jalrolix.dispatch.activity.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.impl.storage.ActivityLogDatabase;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourceStorageCacheUtil;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyRosterServiceFactory;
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
import java.util.function.Supplier;

public class ActivityLogServiceOSGi extends ActivityLogServiceImpl implements CommandProvider, ServerModule {

	private DatabaseService databaseService;
	private RotaCalendar routeCalender;
	private ServiceAgreementService serviceAgreementService;
	private EmployeeService employeeService;
	private CustomerService customerService;
	private GeoDistanceService distanceService;
	private RotaService rotaService;
	private PropertyService propertyService;
	private RouteService routeService;
	private DayRouteService dayRouteService;
	private ResourceProvider<Location> locationService;
	private Supplier<PersonalCalendar> personalCalendarProvider;

	@Override
	public void activate() {
		ModuleUtil moduleUtil = ModuleUtil.getInstance(propertyService);
		// The three module entries are created together, and only when the day route activity
		// module is missing; if it already exists, the other two are neither checked nor created.
		if (!moduleUtil.exsistsModule("dk.jalrolix.dispatch.dayrouteactivity")) {
			moduleUtil.createModule("dk.jalrolix.dispatch.dayrouteactivity", "dayrouteactivity");
			moduleUtil.createModule("dk.jalrolix.dispatch.dutyroster", "dutyroster");
			moduleUtil.createModule("dk.jalrolix.dispatch.timereg", "timeregistration");
		}

		// The connection is obtained for the ActivityLogImpl class using the tenant's properties.
		Database conn = SQLDatabaseFactory.getConnection(ActivityLogImpl.class, propertyService);
		ActivityLogDatabase storage = new ActivityLogDatabase(conn);
		PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
		ResourceStorageCacheUtil cacheUtil = new ResourceStorageCacheUtil(propertyUtils);
		ResourceStorageCache<ActivityLog> dbCached = new ResourceStorageCache<>(storage, propertyUtils);
		// Holds at most 10000 entries unless the property overrides it; entries expire after the
		// access duration that the cache utility configures for "activitylog".
		dbCached.setCacheSize(
				propertyUtils.getInt(
						"dk.jalrolix.dispatch.activitylog.cachesize",
						10000),
				cacheUtil.getExpireAfterAccessDuration("activitylog"));
		// The group cache window falls back to 600000 when the property is absent.
		dbCached.useResourceGroupCache(
				propertyUtils.getInt(
						"dk.jalrolix.dispatch.activitylog.cachefilterwindow",
						600000));

		// The raw storage is activated on the connection before the base class receives the cached
		// wrapper.
		databaseService.activate(storage, conn);
		// The base class gets the cached store, not the raw storage, so its reads and writes go
		// through the cache.
		super.activate(routeCalender, routeService, dayRouteService, rotaService, employeeService, distanceService,
				locationService, propertyService, customerService, serviceAgreementService, dbCached, personalCalendarProvider);

		// Map.of throws on a null key or value, so a null update stream makes activation fail
		// here. A service left unbound fails one step earlier, at its resourceUpdated call. The
		// activity log stream is the inherited resourceUpdated field.
		Map<Class<? extends AbstractResource>, ResourceEventStream<? extends AbstractResource>> streams = Map.of(
				ActivityLog.class, resourceUpdated,
				DutyDay.class, DutyRosterServiceFactory.wrap(propertyService, this).resourceUpdated(),
				ServiceVisit.class, routeCalender.resourceUpdated(),
				RotaVisit.class, rotaService.resourceUpdated(),
				Route.class, routeService.resourceUpdated(),
				DayRouteHeader.class, dayRouteService.resourceUpdated(),
				Employee.class, employeeService.resourceUpdated(),
				ServiceAgreement.class, serviceAgreementService.resourceUpdated()
		);
		// Every rule receives the same map of eight streams, one for each watched resource class.
		getEventRules().forEach(er -> ResourceEventRule.setupHandler(er, streams));
	}

	protected void bindCalendarService(CalendarService calendarService) {
		// The calendar is looked up each time the supplier is called, not at bind time; the cast
		// throws if that calendar is not a PersonalCalendar.
		personalCalendarProvider = () -> (PersonalCalendar) calendarService.getRouteCalendar(PersonalCalendar.getPersonalCalendarId());
	}

	protected void bindRouteCalendar(RotaCalendar routeCalender) {
		this.routeCalender = routeCalender;
	}

	protected void bindRotaService(RotaService rotaService) {
		this.rotaService = rotaService;
	}

	protected void bindServiceAgreementService(ServiceAgreementService serviceAgreementService) {
		this.serviceAgreementService = serviceAgreementService;
	}

	/**
	 * Stored only through its ResourceProvider<Location> view, which is all the base class
	 * receives.
	 */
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
		// Returns just a section heading framed by blank lines; no individual commands are listed.
		return new StringBuilder().append("\n").append("---Activity Service --").append("\n\n").toString();
	}

}

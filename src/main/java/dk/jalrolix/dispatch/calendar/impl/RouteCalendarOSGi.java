/*
 * Implements a rota calendar as a server module with a console command. The bind methods only
 * store services. Activate then builds SQL-backed service visit storage, wraps it in a cache and
 * hands that cache with the services to the superclass. It also connects the event rules to the
 * update streams of each related resource type. Deactivate shuts down the superclass first and the
 * cache second. The cleanupVisitHistory command removes visit history older than a number of days.
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.storage.ServiceVisitCache;
import dk.jalrolix.dispatch.calendar.storage.ServiceVisitDatabase;
import dk.jalrolix.dispatch.cancellation.CancellationService;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.core.console.CommandInterpreter;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.database.ResourceStorageCacheUtil;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRule;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.au.perpos.core.database.DatabaseService;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

public class RouteCalendarOSGi extends RotaCalendarImpl implements CommandProvider, ServerModule {
	
	private DatabaseService databaseService;
	private ServiceAgreementService serviceAgreementService;
	private CustomerService customerService;
	private RotaService rotaService;
	private RouteService routeService;
	private DayRouteService dayRouteService;
	private PropertyService propertyService;
	private ServiceVisitCache dbCached;
	private CancellationService cancellationService;
	
	
	/**
	 * Every bind method must have run before this. The property service is used on the first line,
	 * and the other services are dereferenced below.
	 */
	@Override
	public void activate()
	{
		
		//create database from properties
		PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
		ResourceStorageCacheUtil cacheUtil = new ResourceStorageCacheUtil(propertyUtils);

		SQLDatabase conn = SQLDatabaseFactory.getConnection(ServiceVisit.class, propertyService);
		ServiceVisitDatabase storage = new ServiceVisitDatabase(conn, serviceAgreementService, customerService);

		// The cache is given the customer and service agreement update streams as well as the
		// underlying storage.
		dbCached = new ServiceVisitCache(storage,customerService.resourceUpdated(), serviceAgreementService.resourceUpdated(),propertyUtils);
		// If the property is absent, the cache size defaults to 100000 entries. The
		// expire-after-access duration is looked up under the "servicevisit" key.
		dbCached.setCacheSize(propertyUtils.getInt("dk.jalrolix.dispatch.servicevisit.cachesize",100000), cacheUtil.getExpireAfterAccessDuration("servicevisit"));
		// If the property is absent, the filter window defaults to -1.
		dbCached.useResourceGroupCache(propertyUtils.getInt("dk.jalrolix.dispatch.servicevisit.cachefilterwindow",-1));
		// The database service is activated with the uncached storage and its connection, not with
		// the cache.
		databaseService.activate(storage, conn);

		// This runs after the cache is built, because the superclass receives dbCached as its
		// store.
		super.activate(dbCached, routeService, dayRouteService, serviceAgreementService, customerService, rotaService,propertyService,cancellationService);
		
		// Map.of throws a NullPointerException if any service returns a null stream. That would
		// make activation fail before any rule is set up.
		Map<Class<? extends AbstractResource>, ResourceEventStream<? extends AbstractResource>> streams = Map.of(
				ServiceVisit.class, resourceUpdated(),
				Customer.class, customerService.resourceUpdated(),
				RotaVisit.class, rotaService.resourceUpdated(),
				Route.class, routeService.resourceUpdated(),
				DayRouteHeader.class, dayRouteService.resourceUpdated(),
				ServiceAgreement.class, serviceAgreementService.resourceUpdated());
		// Every event rule receives the same map. It can therefore look up the update stream of
		// any of the six resource types by class.
		getEventRules().forEach(er -> ResourceEventRule.setupHandler(er, streams));
	}

	@Override
	public void deactivate() {
		// The superclass is stopped before the cache it was given is deactivated.
		super.deactivate();
		dbCached.deactivate();
		
	}
	

	/**
	 * Binding OSGi connection
	 * @param databaseService
	 */
	protected void bindDatabaseConnection(DatabaseService databaseService)
	{
		
		this.databaseService = databaseService;
	}

	/**
	 * Binding service agreement service
	 * @param serviceAgreementService
	 */
	protected void bindServiceAgreementService(ServiceAgreementService serviceAgreementService)
	{
		this.serviceAgreementService = serviceAgreementService;
	}

	/**
	 * Binding customer service
	 * @param customerService
	 */
	protected void bindCustomerService(CustomerService customerService)
	{
		this.customerService = customerService;
	}
	
	/**
	 * Binding rota service
	 * @param rotaService
	 */
	protected void bindRotaService(RotaService rotaService)
	{
		this.rotaService = rotaService;
	}
	/**
	 * Binding route service
	 * @param routeService
	 */
	protected void bindRouteService(RouteService routeService)
	{
		this.routeService = routeService;
	}

	
	/**
	 * Binding day route service
	 * @param dayRouteService
	 */
	protected void bindDayRouteService(DayRouteService dayRouteService)
	{
		this.dayRouteService = dayRouteService;
	}

	/**
	 * Binding property service
	 * @param propertyService
	 */
	protected void bindPropertyService(PropertyService propertyService)
	{
		this.propertyService = propertyService;
		// The cancellation service is derived whenever the property service is bound, so a rebind
		// replaces both.
		this.cancellationService = CancellationUtil.getCancellationService(propertyService);
	}
	

	public void _cleanupVisitHistory(CommandInterpreter ci) throws Exception
	{
		// A missing or non-numeric argument makes parseInt throw NumberFormatException before
		// anything is removed.
		int days = Integer.parseInt(ci.nextArgument());
		// Retention never drops below 61 days. For example, an argument of 30 becomes 61, and 90
		// stays 90.
		days = Math.max(61, days);
		GregorianCalendar gc = new GregorianCalendar();
		// The cutoff is counted back from the current time in the default time zone.
		gc.add(Calendar.DAY_OF_YEAR, -days);
		Date until = gc.getTime();
		System.out.println("Cleanup until: "+until);
		cleanupHistory(until);
	}
	
	
	@Override
	public String getHelp() {
		return "\n---Calendar Service --\n"+
				"\tenableCalendarCache true/false - turn DayRoute caching on and off"+
				"\tcleanupVisitHistory <n> - remove visit hisotry <n> days before now\n";
		
	}

}

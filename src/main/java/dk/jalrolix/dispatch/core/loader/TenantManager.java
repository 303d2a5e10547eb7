/*
 * Keeps one set of loaded services per tenant and brings the running set in line with a requested
 * list of tenant ids. setTenants compares that list, plus any tenants added from the console, with
 * the tenants already known. It then stops the missing ones and builds and starts the new ones as
 * parallel tasks on a fixed pool, and waits for all of them. loadServices builds a tenant's
 * services in dependency order through that tenant's loader, adds the optional modules and finally
 * registers a module that schedules the tenant's cron jobs. The console commands change the manual
 * tenant list and then call setTenants.
 */
package dk.jalrolix.dispatch.core.loader;

import com.google.common.base.Preconditions;

import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.impl.ActivityServiceLoader;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.impl.ServiceAgreementServiceLoader;
import dk.jalrolix.dispatch.attribute.renderer.AttributeRenderer;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.impl.CalendarServiceLoader;
import dk.jalrolix.dispatch.calendar.impl.RouteCalendarLoader;
import dk.jalrolix.dispatch.clustering.impl.ClusterServiceLoader;
import dk.jalrolix.dispatch.clustering.impl.ClusterServiceOSGi;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.command.impl.CommandServiceLoader;
import dk.jalrolix.dispatch.core.console.CommandInterpreter;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.console.ConsoleService;
import dk.jalrolix.dispatch.core.console.ConsoleServiceTelnetController;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.customer.impl.CustomerServiceLoader;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.impl.DayRouteServiceLoader;
import dk.jalrolix.dispatch.debtor.DebtorService;
import dk.jalrolix.dispatch.debtor.impl.DebtorServiceLoader;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupService;
import dk.jalrolix.dispatch.deliverygroup.impl.DeliveryGroupServiceLoader;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.dutyroster.impl.DutyRosterServiceLoader;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.employee.impl.EmployeeServiceLoader;
import dk.jalrolix.dispatch.invoice.InvoiceService;
import dk.jalrolix.dispatch.invoice.impl.InvoiceServiceLoader;
import dk.jalrolix.dispatch.language.GuiTranslator;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.location.impl.GeoDistanceServiceLoader;
import dk.jalrolix.dispatch.location.impl.GeoLocationServiceLoader;
import dk.jalrolix.dispatch.location.impl.LocationServiceLoader;
import dk.jalrolix.dispatch.management.JobScheduleManager;
import dk.jalrolix.dispatch.management.osgi.ManagementComponentLoader;
import dk.jalrolix.dispatch.messaging.MessageService;
import dk.jalrolix.dispatch.messaging.impl.MessageServiceProvider;
import dk.jalrolix.dispatch.module.ModuleUtil;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.notes.impl.NotesServiceLoader;
import dk.jalrolix.dispatch.planning.impl.PlanningServiceLoader;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.impl.PropertyServiceLoader;
import dk.jalrolix.dispatch.reporting.osgi.ReportServiceLoader;
import dk.jalrolix.dispatch.reporting.osgi.ReportingComponentActivator;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resourcegroup.impl.ResourceGroupServiceLoader;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.rota.impl.RotaServiceLoader;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.impl.RouteServiceLoader;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.jalrolix.dispatch.routegroup.impl.RouteGroupServiceLoader;
import dk.jalrolix.dispatch.sla.SLAService;
import dk.jalrolix.dispatch.sla.impl.SLAServiceLoader;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.impl.ValidationServiceLoader;
import dk.jalrolix.dispatch.webservices.WebServiceHandler;
import dk.jalrolix.dispatch.webservices.impl.WebserviceLoader;
import dk.jalrolix.dispatch.webservices.servlets.InvoiceServlet;
import dk.jalrolix.dispatch.webservices.servlets.TranslatorServlet;
import dk.jalrolix.dispatch.webservices.utils.DebtorJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.InvoiceJSONUtil;
import dk.jalrolix.sensing.measurement.MeasurementService;
import dk.jalrolix.sensing.measurement.MeasurementServiceLoader;
import dk.jalrolix.sensing.measurement.webservice.MeasurementServiceServlet;
import dk.au.perpos.core.database.DatabaseService;
import dk.au.perpos.core.database.impl.DatabaseServiceLoader;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.userauthentication.impl.UserAuthenticationServiceLoader;
import dk.au.perpos.core.webservice.ServletRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages tenants, loading and unloading them on demand
 *
 */
public final class TenantManager implements CommandProvider {

    static final Logger logger = LoggerFactory.getLogger(TenantManager.class);

    /**
     * One loader per tenant id. setTenants creates it and the start task reads it back when it
     * calls loadServices.
     */
    private final Map<String, ServiceLoadingMonitor> loaders = new HashMap<>();
    private final ServiceLoadingMonitor globalLoader;
    private final ConsoleServiceTelnetController consoleServiceController;
    private final ServletRegistry httpService;
    private final MessageServiceProvider messageServiceProvider;
    private final List<ServerModuleLoader> serverModules;
    /**
     * A concurrent map, because stop tasks remove entries from pool threads while other tasks and
     * console commands read it.
     */
    private final Map<String, ServiceManager> tenants = new ConcurrentHashMap<>();
    private final ExecutorService executor;
    private final ConsoleService consoleService;
    /**
     * Tenants added through the console. They are merged into every setTenants call, so a caller's
     * list can't drop them. The list is always replaced by a new immutable list, never changed in
     * place.
     */
    private List<String> manualTenants = Collections.emptyList();

    public TenantManager(ServiceLoadingMonitor globalLoader,
                         ConsoleServiceTelnetController consoleServiceController,
                         ServletRegistry httpService,
                         MessageServiceProvider messageServiceProvider,
                         int launchThreadPoolSize,
                         List<ServerModuleLoader> serverModules) {
        this.globalLoader = globalLoader;
        this.consoleServiceController = consoleServiceController;
        this.httpService = httpService;
        this.messageServiceProvider = messageServiceProvider;
        this.serverModules = serverModules;
        // The pool size caps how many tenants start or stop at once. A size of zero or less makes
        // newFixedThreadPool throw.
        this.executor = Executors.newFixedThreadPool(launchThreadPoolSize);

        // create our own console service
        this.consoleService = new ConsoleService("master");
        // Passes this manager, a CommandProvider, to the master console, which is registered under
        // the key "_".
        this.consoleService.serviceLoading(this);
        this.consoleServiceController.addConsoleService("_", consoleService);
    }

    /**
     * Synchronized, so reconciliations run one at a time, and the lock stays held until every
     * start and stop task has finished.
     */
    public synchronized void setTenants(List<String> tenantNames) {
        // Duplicates collapse. For example, tenantNames [a,b] and manualTenants [b,c] give
        // [a,b,c].
        List<String> tenantNamesToProcess = Stream.concat(tenantNames.stream(), manualTenants.stream())
                .distinct()
                .toList();
        List<String> newTenants = new ArrayList<>();
        List<String> tenantsToBeRemoved = new ArrayList<>();

        for(String tenantId : tenantNamesToProcess) {
            // Known tenants are left running untouched. Only unknown ids get a fresh loader, with
            // the global loader and a new ServiceManager registered on it as load listeners.
            if(!this.tenants.containsKey(tenantId)) {
                logger.info("New tenant detected {}", tenantId);
                ServiceLoadingMonitor tenantLoader = new ServiceLoadingMonitor();
                tenantLoader.registerLoadListener(this.globalLoader);
                ServiceManager serviceManager = new ServiceManager(tenantId);
                tenantLoader.registerLoadListener(serviceManager);

                // Stored before any task is submitted, so the precondition in startServices finds
                // the tenant.
                this.tenants.put(tenantId, serviceManager);
                this.loaders.put(tenantId, tenantLoader);
                newTenants.add(tenantId);
            }
        }

        // Any known tenant missing from the merged list is removed. For example, known {a,b,c} and
        // list [a,c] remove b. New tenants are already in the map but are also in the list, so
        // they are kept.
        for(String tenantId : tenants.keySet()) {
            if(!tenantNamesToProcess.contains(tenantId)) {
                logger.info("Scheduling tenant {} for removal", tenantId);
                tenantsToBeRemoved.add(tenantId);
            }
        }

        // submit a task on the launch pool for each tenant
        Queue<Future<?>> tasks = new LinkedList<>();

        // The map entry is removed only after stopServices returns, because stopServices checks
        // that the entry still exists.
        tenantsToBeRemoved.forEach(tenant -> tasks.add(executor.submit(() -> {
            logger.info("stopping tenant=" + tenant);
            TenantExecutors.executeTenantSpecific(tenant, () -> this.stopServices(tenant));
            this.tenants.remove(tenant);
            logger.info("stopped tenant=" + tenant);
        })));

        newTenants.forEach(tenant -> tasks.add(executor.submit(() -> {
            logger.info("starting tenant={}", tenant);
            // The tenant is approved before any of its tenant-specific work is executed.
            TenantExecutors.addApprovedTenant(tenant);
            TenantExecutors.executeTenantSpecific(tenant, () -> {
                // Loading must come first. It builds the services through the tenant's loader,
                // which has the ServiceManager as a listener, and startServices then acts on that
                // manager.
                this.loadServices(tenant, this.loaders.get(tenant));
                this.startServices(tenant);
            });
            logger.info("started tenant={}", tenant);
        })));

        // The futures are awaited in submission order. The first failed task is rethrown as a
        // RuntimeException, and any futures not yet awaited are left running on the pool.
        try {
            while (!tasks.isEmpty()) {
                tasks.poll().get();
            }
        } catch (ExecutionException | InterruptedException ex) {
            logger.error("Error launching tenants", ex);
            throw new RuntimeException(ex);
        }
    }

    private void stopServices(String tenantId) {
        // Preconditions throws IllegalArgumentException for an unknown tenant id.
        Preconditions.checkArgument(this.tenants.containsKey(tenantId), "Tenant " + tenantId + " does not exist in list of known tenants");
        this.tenants.get(tenantId).stopServices();
    }

    private void startServices(String tenantId) {
        Preconditions.checkArgument(this.tenants.containsKey(tenantId), "Tenant " + tenantId + " does not exist in list of known tenants");
        this.tenants.get(tenantId).startServices();

    }

    /**
     * load all services of the tenant
     */
    public void loadServices(String tenantId, ServiceLoadingMonitor loader) {
        // The tenant's message service is published in the shared cache before any service is
        // loaded.
        MessageService messageService = messageServiceProvider.getMessageService(tenantId);
        ResourceStorageCache.messageServices.put(tenantId, messageService);
        // The tenant console is created and registered first and then added as a load listener, so
        // every service loaded after this point is also offered to it.
        ConsoleService consoleService = loader.load(new ConsoleService(tenantId));
        consoleServiceController.addConsoleService(tenantId, consoleService);
        loader.registerLoadListener(consoleService);

        PropertyUtils propertyUtils = PropertyUtils.getTenantPropertyUtils(tenantId);

        // The database and property services come first because every later loader takes one or
        // both. The property service is activated right away, and the cast throws
        // ClassCastException if it is not a ServerModule.
        DatabaseService databaseService = loader.load(DatabaseServiceLoader.load(propertyUtils));
        PropertyService propertyService = loader.load(PropertyServiceLoader.load(propertyUtils, databaseService));
        ((ServerModule) propertyService).activate();

        // Each loader receives only services built on earlier lines. For example, LocationService
        // needs geoLocationService, and RouteCalendar needs the rota, route and day-route
        // services. Reordering these lines means moving each dependency above its users.
        ResourceGroupService resourceGroupService = loader.load(ResourceGroupServiceLoader.load(databaseService, propertyService));
        CommandService commandService = loader.load(CommandServiceLoader.load(propertyService, databaseService));
        GeoLocationService geoLocationService = loader.load(GeoLocationServiceLoader.load(propertyService, databaseService));
        LocationService locationService = loader.load(LocationServiceLoader.load(databaseService, propertyService, geoLocationService));
        UserAuthenticationService userAuthenticationService = loader.load(UserAuthenticationServiceLoader.load(databaseService, null, propertyService));
        CustomerService customerService = loader.load(CustomerServiceLoader.load(databaseService, geoLocationService, propertyService));
        EmployeeService employeeService = loader.load(EmployeeServiceLoader.load(databaseService, geoLocationService, propertyService, userAuthenticationService));
        ServiceAgreementService serviceAgreementService = loader.load(ServiceAgreementServiceLoader.load(databaseService, geoLocationService, customerService, propertyService));
        DeliveryGroupService deliveryGroupService = loader.load(DeliveryGroupServiceLoader.load(databaseService, propertyService, customerService));
        RouteGroupService routeGroupService = loader.load(RouteGroupServiceLoader.load(databaseService, propertyService));
        RouteService routeService = loader.load(RouteServiceLoader.load(employeeService, routeGroupService, databaseService, propertyService));
        DayRouteService dayRouteService = loader.load(DayRouteServiceLoader.load(employeeService, routeService, databaseService, propertyService));
        RotaService rotaService = loader.load(RotaServiceLoader.load(customerService, serviceAgreementService, databaseService, propertyService, routeService));
        GeoDistanceService geoDistanceService = loader.load(GeoDistanceServiceLoader.load(databaseService, geoLocationService, propertyService));
        RotaCalendar routeCalendar = loader.load(RouteCalendarLoader.load(customerService, serviceAgreementService, databaseService, propertyService, rotaService, routeService, dayRouteService));
        CalendarService calendarService = loader.load(CalendarServiceLoader.load(customerService, employeeService, serviceAgreementService, propertyService, rotaService, routeService, dayRouteService, routeCalendar));
        ActivityLogService activityService = loader.load(ActivityServiceLoader.load(customerService, employeeService, serviceAgreementService, routeCalendar, databaseService, geoDistanceService, propertyService, rotaService, routeService, dayRouteService, locationService, calendarService));
        DutyRosterService dutyRosterService = loader.load(DutyRosterServiceLoader.load(propertyService, activityService));

        NoteService notesService = loader.load(NotesServiceLoader.load(propertyService, databaseService));
        ReportingComponentActivator reportService = loader.load(ReportServiceLoader.load(customerService, employeeService, routeService,
                geoDistanceService, propertyService, activityService, locationService, routeCalendar));

        ValidationService validationService = loader.load(ValidationServiceLoader.load(activityService, customerService, employeeService, serviceAgreementService, calendarService, databaseService, geoLocationService, propertyService, rotaService, routeService, dayRouteService));

        SLAService slaService = loader.load(SLAServiceLoader.load(propertyService));

        // The planning result is not kept. It is reachable only through the loader.
        loader.load(PlanningServiceLoader.load(
                geoLocationService, geoDistanceService, propertyService, resourceGroupService,
                customerService, employeeService, serviceAgreementService, routeCalendar, rotaService, routeService,
                dayRouteService,
                commandService, activityService, dutyRosterService, calendarService, validationService, locationService));

        // The cluster service is passed to the management loader below and later registered on the
        // web service as monitorable.
        ClusterServiceOSGi clusterService = loader.load(ClusterServiceLoader.load(databaseService, propertyService));

        JobScheduleManager jobScheduleManager = loader.load(ManagementComponentLoader.load(customerService, employeeService, serviceAgreementService,
                routeCalendar, rotaService, clusterService, notesService, propertyService, reportService, routeService, userAuthenticationService,
                validationService, geoDistanceService, activityService, dayRouteService, locationService));

        // This listener is fed by hand and not registered on the loader, so only the services
        // passed to it below can contribute jobs. Calendar, duty roster, reporting, cluster,
        // management and planning services are never offered.
        TenantJobProviderLoadListener tenantJobProviderLoadListener = new TenantJobProviderLoadListener();
        tenantJobProviderLoadListener.serviceLoading(propertyService);
        tenantJobProviderLoadListener.serviceLoading(resourceGroupService);
        tenantJobProviderLoadListener.serviceLoading(commandService);
        tenantJobProviderLoadListener.serviceLoading(locationService);
        tenantJobProviderLoadListener.serviceLoading(geoLocationService);
        tenantJobProviderLoadListener.serviceLoading(geoDistanceService);
        tenantJobProviderLoadListener.serviceLoading(customerService);
        tenantJobProviderLoadListener.serviceLoading(employeeService);
        tenantJobProviderLoadListener.serviceLoading(serviceAgreementService);
        tenantJobProviderLoadListener.serviceLoading(deliveryGroupService);
        tenantJobProviderLoadListener.serviceLoading(routeGroupService);
        tenantJobProviderLoadListener.serviceLoading(routeService);
        tenantJobProviderLoadListener.serviceLoading(dayRouteService);
        tenantJobProviderLoadListener.serviceLoading(rotaService);
        tenantJobProviderLoadListener.serviceLoading(routeCalendar);
        tenantJobProviderLoadListener.serviceLoading(activityService);
        tenantJobProviderLoadListener.serviceLoading(notesService);
        tenantJobProviderLoadListener.serviceLoading(validationService);
        tenantJobProviderLoadListener.serviceLoading(slaService);

        WebServiceHandler webservice = loader.load(WebserviceLoader.load(activityService, customerService, employeeService,
                serviceAgreementService, deliveryGroupService, calendarService, geoDistanceService,
                httpService, notesService, propertyService, resourceGroupService, rotaService,
                routeService, routeGroupService, userAuthenticationService, validationService,
                slaService, commandService, dayRouteService, geoLocationService, routeCalendar, locationService,
                reportService, dutyRosterService));

        webservice.registerMonitorableService(clusterService);

        // Both stay null unless the invoice module is active, and they are passed as null to the
        // attribute renderer in that case.
        DebtorService debtorService = null;
        InvoiceService invoiceService = null;
        ModuleUtil moduleUtil = ModuleUtil.getInstance(propertyService);
        // Loads the debtor and invoice services only when that module is activated. The invoice
        // servlet and the JSON resource services are registered on the web service, and both
        // services are offered to the job listener.
        if (moduleUtil.isModuleActivated("dk.jalrolix.dispatch.invoice")) {
            debtorService = loader.load(DebtorServiceLoader.load(databaseService, propertyService));
            invoiceService = loader.load(InvoiceServiceLoader.load(databaseService, routeCalendar, customerService,
                    commandService, propertyService, dayRouteService, debtorService));
            InvoiceServlet invoiceServlet = new InvoiceServlet(invoiceService);
            webservice.registerWebservice("invoice", invoiceServlet);

            webservice.registerResourceService(invoiceService, new InvoiceJSONUtil());
            webservice.registerResourceService(debtorService, new DebtorJSONUtil());

            tenantJobProviderLoadListener.serviceLoading(debtorService);
            tenantJobProviderLoadListener.serviceLoading(invoiceService);
        }

        // With the measurement module activated, its service is loaded, offered to the job
        // listener and exposed as the "measurement" web service.
        if (moduleUtil.isModuleActivated("dk.jalrolix.dispatch.measurement")) {
            MeasurementService measurementService = loader.load(MeasurementServiceLoader.load(databaseService, propertyService));
            tenantJobProviderLoadListener.serviceLoading(measurementService);
            MeasurementServiceServlet measurementServiceServlet = new MeasurementServiceServlet(measurementService);
            webservice.registerWebservice("measurement", measurementServiceServlet);
        }

        // One translator is shared by the translator servlet and the attribute renderer.
        GuiTranslator translator = new GuiTranslator("DK", propertyService);
        TranslatorServlet translationServlet = new TranslatorServlet(translator, propertyService);
        webservice.registerWebservice("translator", translationServlet);

        // The attribute renderer servlet needs both a variant other than CuraPlan and the
        // environment property set to true. The property defaults to false when absent.
        if (Release.getVariant() != Release.Variant.CuraPlan) {
            boolean isAttributeRendererWebServicesEnabled = propertyService.getEnvironmentPropertyUtils().getBoolean("dk.jalrolix.dispatch.attribute.renderer.servlet", false);

            if (isAttributeRendererWebServicesEnabled) {
                AttributeRenderer.loadAttributeRendererWebServlet(webservice, translator, activityService, customerService,
                        employeeService, serviceAgreementService, deliveryGroupService, calendarService,
                        geoDistanceService, notesService, propertyService, resourceGroupService, rotaService,
                        routeService, routeGroupService, userAuthenticationService, validationService,
                        slaService, commandService, dayRouteService, geoLocationService, routeCalendar,
                        locationService, debtorService, invoiceService);
            }
        }

        // Each extra server module receives the tenant id and the full set of services built
        // above. The loader object l itself, not the module it returned, is what is offered to the
        // job listener.
        for (ServerModuleLoader l : serverModules) {
            loader.load(l.load(
                    tenantId, activityService, customerService, employeeService,
                    serviceAgreementService, deliveryGroupService, routeCalendar,
                    calendarService, clusterService, databaseService, geoLocationService,
                    geoDistanceService, jobScheduleManager, propertyService, resourceGroupService,
                    rotaService, slaService, validationService, webservice,
                    routeService, routeGroupService, notesService, userAuthenticationService, commandService,
                    dayRouteService, locationService, translator
            ));

            tenantJobProviderLoadListener.serviceLoading(l);
        }

        // Loaded last, as a ServerModule whose body schedules the collected jobs. By then every
        // provider has been offered, and jobScheduleManager exists.
        loader.load(((ServerModule) () -> tenantJobProviderLoadListener.activate(jobScheduleManager, propertyService)));
    }

    /**
     * Console command. It adds the id to the manual list and reconciles against the currently
     * known tenants, so existing tenants stay and the new one starts. A missing argument only
     * prints a message.
     */
    public void _addTenant(CommandInterpreter ci) {
        String tenantId = ci.nextArgument();
        if(tenantId != null) {
            ci.println("Adding tenant " + tenantId);
            this.manualTenants = Stream.concat(manualTenants.stream(), Stream.of(tenantId))
                    .distinct()
                    .toList();

            // The known keys are passed back as the requested list, and setTenants adds the
            // updated manual list on top of them.
            this.setTenants(tenants.keySet().stream().toList());
        } else {
            ci.println("No tenant specified");
        }
    }

    /**
     * Console command. It drops the id from both the manual list and the known keys, so the tenant
     * is stopped. A later setTenants call whose list contains the id starts it again.
     */
    public void _removeTenant(CommandInterpreter ci) {
        String tenantId = ci.nextArgument();
        if(tenantId != null) {
            ci.println("Removing tenant " + tenantId);
            this.manualTenants = this.manualTenants.stream()
                    .filter(tenant -> !Objects.equals(tenant, tenantId))
                    .toList();
            this.setTenants(tenants.keySet().stream().filter(tenant -> !Objects.equals(tenant, tenantId)).toList());
        } else {
            ci.println("No tenant specified");
        }
    }

    /**
     * Console command. A non-empty argument replaces the manual list with its comma-separated
     * parts. Those parts are not trimmed, so "a, b" yields "a" and " b".
     */
    public void _setTenants(CommandInterpreter ci) {
        String tenants = ci.nextArgument();

        if(tenants != null) {
            // An empty argument passes an empty list, but the manual list is left as it was, so
            // manual tenants keep running.
            if(tenants.isEmpty()) {
                this.setTenants(Collections.emptyList());
            } else {
                this.manualTenants = List.of(tenants.split(","));
                this.setTenants(this.manualTenants);
            }
        } else {
            ci.println("No tenant specified");
        }
    }

    /**
     * Prints each tenant as "id [(state) - name,...]", skipping null services, with tenants joined
     * by commas. The order follows the concurrent map and is not fixed.
     */
    public void _listTenants(CommandInterpreter ci) {
        List<String> status = this.tenants.entrySet()
                .stream()
                .map(e -> String.format(
                        "%s [%s]",
                        e.getKey(),
                        String.join(
                                ",",
                                e.getValue().getServices()
                                        .stream()
                                        .filter(Objects::nonNull)
                                        .map(s -> String.format("(%s) - %s", s.getState(), s.getName()))
                                        .toList())))
                .toList();
        ci.println(String.join(",", status));
    }

    /**
     * The command names listed match the methods above without their leading underscore.
     */
    @Override
    public String getHelp() {
        return ("\n" +
                "--- Tenant Manager --\n" +
                "\tlistTenants - lists the current tenants and their state\n" +
                "\taddTenant [tenant id] - add new tenant to be started\n" +
                "\tremoveTenant [tenant id] - stop and remove the tenant\n" +
                "\tsetTenants [comma separated list of tenants] - set the active tenants\n");
    }
}

/*
 * Builds the reporting stack. Each resource type is mapped to the service that supplies its data,
 * and the map is wrapped in a ResourceProviderFactory. One attribute factory per type is then
 * registered on a ResourceAttributeFactoryController, and the controller is exposed through an
 * AttributeRendererServlet registered as the "report" web service. loadAttributeRendererWebServlet
 * gathers the providers and calls setupAttributeFactories, which can also be called on its own
 * with any ResourceProviderFactory. Inside setup, every factory must be registered before the
 * closing loop, because only types known to the controller at that point receive the default
 * modification attribute. The class has no fields, so each call builds its own map and controller.
 */
package dk.jalrolix.dispatch.attribute.renderer;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.attributes.ActivityLogAttributeFactory;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.activity.type.attributes.ActivityTypeAttributeFactory;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.attributes.ResourceModification;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementAttributeFactory;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.attributes.ServiceVisitAttributeFactory;
import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.cancellation.attributes.CancellationAttributeFactory;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.command.attributes.CommandAttributeFactory;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.ContractUtil;
import dk.jalrolix.dispatch.contract.attributes.ContractAttributeFactory;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.customer.attributes.CustomerAttributeFactory;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.attributes.DayRouteAttributeFactory;
import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.debtor.DebtorService;
import dk.jalrolix.dispatch.debtor.attributes.DebtorAttributeFactory;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupService;
import dk.jalrolix.dispatch.deliverygroup.attributes.DeliveryGroupAttributeFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.employee.attributes.EmployeeAttributeFactory;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceService;
import dk.jalrolix.dispatch.invoice.attributes.InvoiceAttributeFactory;
import dk.jalrolix.dispatch.items.Item;
import dk.jalrolix.dispatch.items.attributes.ItemAttributeFactory;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationFilter;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.location.attributes.LocationAttributeFactory;
import dk.jalrolix.dispatch.module.ModuleUtil;
import dk.jalrolix.dispatch.module.attributes.ModuleAttributeFactory;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.notes.attributes.NoteAttributeFactory;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationUtil;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningProfileUtil;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.attributes.PlanningOperationAttributeFactory;
import dk.jalrolix.dispatch.planning.attributes.PlanningProfileAttributeFactory;
import dk.jalrolix.dispatch.planning.attributes.PlanningStatisticsFactory;
import dk.jalrolix.dispatch.planning.attributes.PlanningSuggestionAttributeFactory;
import dk.jalrolix.dispatch.planning.attributes.PlanningSuggestionStatisticsFactory;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.property.attributes.PropertySetAttributeFactory;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.qualifications.attributes.QualificationAttributeFactory;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceProviderFactory;
import dk.jalrolix.dispatch.resourcegroup.attributes.ResourceGroupAttributeFactory;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.role.attributes.RoleAttributeFactory;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.attributes.RotaVisitAttributeFactory;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.attributes.RouteAttributeFactory;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.jalrolix.dispatch.routegroup.attributes.RouteGroupAttributeFactory;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;
import dk.jalrolix.dispatch.servicepackage.attributes.ServicePackageAttributeFactory;
import dk.jalrolix.dispatch.sla.SLA;
import dk.jalrolix.dispatch.sla.SLAService;
import dk.jalrolix.dispatch.sla.attributes.SLAAttributeFactory;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.attributes.ViolationAttributeFactory;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileCacheTimeout;
import dk.jalrolix.dispatch.visitprofile.VisitProfileEmployeesEncoder;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;
import dk.jalrolix.dispatch.visitprofile.attributes.VisitProfileAttributeFactory;
import dk.jalrolix.dispatch.webservices.WebServiceHandler;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static wiring methods and keeps no state between calls.
 */
public class AttributeRenderer {


    /**
     * Entry point that turns the given services into a working report servlet. It fills a
     * type-to-provider map, wraps it in a lookup factory, fills a fresh controller through
     * setupAttributeFactories, and only then hands both to the servlet. The debtor and invoice
     * services may be null together or apart. Every other service is put into the map as given and
     * reaches the factories unchanged.
     */
    public static void loadAttributeRendererWebServlet(WebServiceHandler webservice,
                                                       AttributeTranslater translator,
                                                       ActivityLogService activityService,
                                                       CustomerService customerService,
                                                       EmployeeService employeeService,
                                                       ServiceAgreementService serviceAgreementService,
                                                       DeliveryGroupService deliveryGroupService,
                                                       CalendarService calendarService,
                                                       GeoDistanceService geoDistanceService,
                                                       NoteService notesService,
                                                       PropertyService propertyService,
                                                       ResourceGroupService resourceGroupService,
                                                       RotaService rotaService,
                                                       RouteService routeService,
                                                       RouteGroupService routeGroupService,
                                                       UserAuthenticationService userAuthenticationService,
                                                       ValidationService validationService,
                                                       SLAService slaService,
                                                       CommandService commandService,
                                                       DayRouteService dayRouteService,
                                                       GeoLocationService geoLocationService,
                                                       RouteCalendar routeCalendar,
                                                       LocationService locationService,
                                                       DebtorService debtorService,
                                                       InvoiceService invoiceService) {
        
        // Keys are compared as Class objects, so a lookup must use the exact registered class: a
        // subclass of a registered type finds no entry. Each put replaces any earlier entry for
        // the same key, so one type maps to at most one provider.
        Map<Class<? extends AbstractResource>,ResourceProvider<? extends AbstractResource>> serviceMap = new HashMap<Class<? extends AbstractResource>,ResourceProvider<? extends AbstractResource> >();
        
        serviceMap.put(Employee.class, employeeService);
        serviceMap.put(Customer.class, customerService);
        serviceMap.put(ServiceAgreement.class, serviceAgreementService);
        serviceMap.put(ResourceGroup.class, resourceGroupService);
        serviceMap.put(Location.class, locationService);
        serviceMap.put(DeliveryGroup.class, deliveryGroupService);
        serviceMap.put(Route.class, routeService);
        serviceMap.put(RouteGroup.class, routeGroupService);
        // ServiceVisit data comes from the route calendar rather than CalendarService, which is
        // accepted but never put in the map. The same provider is later fetched through byDate, so
        // it must also be a ResourceByDateProvider for that cast to succeed.
        serviceMap.put(ServiceVisit.class, routeCalendar);
        serviceMap.put(DayRouteHeader.class, dayRouteService);
        serviceMap.put(Note.class, notesService);
        serviceMap.put(Command.class, commandService);
        serviceMap.put(Violation.class, validationService);
        serviceMap.put(PropertySet.class, propertyService);
        serviceMap.put(RotaVisit.class, rotaService);
        serviceMap.put(GeoLocation.class, geoLocationService);
        serviceMap.put(GeoDistance.class, geoDistanceService);
        serviceMap.put(SLA.class, slaService);
        serviceMap.put(ActivityLog.class, activityService);
        // Debtor and invoice providers go in only as a pair. If either service is null, neither
        // type gets an entry, and f.get(Debtor.class) and f.get(InvoiceCandidate.class) return
        // null. The Debtor and InvoiceCandidate attribute factories are still registered in setup
        // and then receive a null Debtor provider.
        if(debtorService != null && invoiceService != null){
            serviceMap.put(Debtor.class, debtorService);
            serviceMap.put(InvoiceCandidate.class, invoiceService);
        }
        // The remaining providers are not passed in but built here from propertyService by each
        // type's utility class. All of them therefore read from the same property service
        // instance.
        serviceMap.put(Role.class, RoleUtil.getRoleProvider(propertyService));
        serviceMap.put(Cancellation.class, CancellationUtil.getCancellationService(propertyService));
        serviceMap.put(Contract.class, ContractUtil.getContractService(propertyService));
        // The full package name is needed because the simple name Module would otherwise resolve
        // to java.lang.Module, which is imported implicitly.
        serviceMap.put(dk.jalrolix.dispatch.module.Module.class, ModuleUtil.getModuleService(propertyService));
        serviceMap.put(ActivityType.class, ActivityTypeUtil.getActivityTypeService(propertyService));
        serviceMap.put(Qualification.class, QualificationUtil.getQualificationService(propertyService));
        serviceMap.put(PlanningOperation.class, PlanningOperationUtil.getPlanningOperationService(propertyService));
        serviceMap.put(PlanningProfile.class, PlanningProfileUtil.getPlanningProfileService(propertyService));
        
        // Looks up the registered provider for a resource type
        ResourceProviderFactory factory = new ResourceProviderFactory(){

            @Override
            public <R extends AbstractResource> ResourceProvider<R> get(Class<R> sourceType) {
                // Unchecked cast: generic types are erased, so nothing checks at run time that the
                // stored provider serves R. A type with no entry yields null, which the
                // constructors in setup receive as is.
                return (ResourceProvider<R>) serviceMap.get(sourceType);
            }

            @Override
            public <R extends AbstractResource> ResourceBySourceProvider<R> bySource(Class<R> sourceType) {
                // The cast checks that the stored provider is a ResourceBySourceProvider and
                // throws ClassCastException if it is not. A missing entry passes through as null.
                // In setup this is used for ServiceAgreement and RotaVisit.
                return (ResourceBySourceProvider<R>) serviceMap.get(sourceType);
            }

            @Override
            public <R extends AbstractResource> ResourceByDateProvider<R> byDate(Class<R> sourceType) {
                // Same rule as bySource, for ResourceByDateProvider. The provider stored for the
                // type must implement it, or the cast throws. In setup only ServiceVisit is
                // fetched this way.
                return (ResourceByDateProvider<R>) serviceMap.get(sourceType);
            }
            
        };
        
        // A fresh controller per call; it is filled completely before it is passed to the servlet.
        ResourceAttributeFactoryController controller = new ResourceAttributeFactoryController();
        // No geo-location filter and no package visit-profile provider are supplied, so both reach
        // setup as null. CustomerAttributeFactory receives the null filter. The visit-profile
        // provider is a VisitProfileCacheTimeout built from the property and activity services.
        setupAttributeFactories(controller, 
                factory,
                propertyService,
                activityService, 
                null, 
                new VisitProfileCacheTimeout(propertyService, activityService, 5000L), 
                null,
                translator);
        
        // Built only after setup has returned, so the controller it holds already contains every
        // factory and default attribute by the time it is exposed.
        AttributeRendererServlet renderer = new AttributeRendererServlet(controller, factory);
        // Requests reach the renderer through the web service handler under the name "report".
        webservice.registerWebservice("report", renderer);
    }
    
    /**
     * Registers an attribute factory for each resource type on the controller. Each factory gets
     * the controller itself, so factories can reach one another, plus the providers it needs from
     * f. The providers are fetched from f while this method runs, so f must already answer for
     * every type used here. Any null it returns is passed to the constructor unchanged. The
     * closing loop depends on everything above it having been registered first.
     */
    public static void setupAttributeFactories(
            ResourceAttributeFactoryController controller, 
            ResourceProviderFactory f, 
            PropertyService propertyService,
            ActivityLogService activityLogService, 
            GeoLocationFilter geoLocationFilter, 
            VisitProfileProvider visitProfileProvider, 
            VisitProfileProvider visitProfilePackageProvider,
            AttributeTranslater translator
        ){

        // One interval helper built from propertyService is shared by the ServiceAgreement,
        // ServiceVisit and Violation factories.
        DayTimeIntervalUtil dayTimeIntervalUtil = new DayTimeIntervalUtil(propertyService);

        // Nearly every factory below also receives the ResourceGroup provider, so that entry must
        // be present in f.
        controller.registerFactory(ResourceGroup.class, new ResourceGroupAttributeFactory(controller, f.get(ResourceGroup.class), propertyService, translator));
        
        controller.registerFactory(Location.class, 
                new LocationAttributeFactory(controller, 
                    f.get(Location.class), 
                    f.get(ResourceGroup.class),
                    propertyService, translator));

        controller.registerFactory(SLA.class, 
            new SLAAttributeFactory(controller, 
                f.get(ResourceGroup.class),
                propertyService, translator));

        controller.registerFactory(Contract.class, 
            new ContractAttributeFactory(controller, 
                f.get(ResourceGroup.class),
                propertyService, translator));
                
        controller.registerFactory(Role.class, 
            new RoleAttributeFactory(controller, 
                f.get(ResourceGroup.class),
                propertyService, translator));
                
        controller.registerFactory(Cancellation.class, 
            new CancellationAttributeFactory(controller, 
                f.get(ResourceGroup.class),
                propertyService, translator));

        controller.registerFactory(ServicePackage.class, 
            new ServicePackageAttributeFactory(controller, 
                f.get(ResourceGroup.class),
                propertyService, translator));
                
        // Besides the group provider, this factory receives the Qualification provider for its own
        // type.
        controller.registerFactory(Qualification.class, 
            new QualificationAttributeFactory(controller, 
                f.get(ResourceGroup.class),
                propertyService,
                f.get(Qualification.class),
                translator));

        // Needs the Qualification, Role and Contract providers. In the servlet path all three are
        // built from propertyService by their utility classes.
        controller.registerFactory(Employee.class, 
            new EmployeeAttributeFactory(controller, 
                f.get(ResourceGroup.class),
                propertyService,
                f.get(Qualification.class),
                f.get(Role.class),
                f.get(Contract.class),
                translator));
                
        // The geoLocationFilter argument is passed through untouched and is null when called from
        // loadAttributeRendererWebServlet.
        controller.registerFactory(Customer.class, 
            new CustomerAttributeFactory(controller, 
                f.get(ResourceGroup.class), 
                propertyService, 
                f.get(Employee.class), 
                geoLocationFilter,
                translator));

        // Receives its own type's provider alongside those of related types, and the shared
        // interval helper.
        controller.registerFactory(ServiceAgreement.class, 
                new ServiceAgreementAttributeFactory(controller, 
                    f.get(ResourceGroup.class),
                    propertyService, 
                    f.get(DeliveryGroup.class), 
                    f.get(ServiceAgreement.class), 
                    f.get(Employee.class),
                    f.get(Qualification.class),
                    f.get(ServicePackage.class),
                    translator,
                    dayTimeIntervalUtil));
                    
        controller.registerFactory(DeliveryGroup.class, 
                new DeliveryGroupAttributeFactory(controller, 
                    f.get(ResourceGroup.class), 
                    propertyService, 
                    f.get(Customer.class),
                    translator));
        
        // The ServiceVisit provider is fetched through byDate here, unlike the plain get used for
        // Violation below. The provider therefore has to be a ResourceByDateProvider.
        controller.registerFactory(ServiceVisit.class, 
            new ServiceVisitAttributeFactory(controller, 
                f.get(ServiceAgreement.class), 
                f.get(Employee.class), 
                f.get(ResourceGroup.class), 
                propertyService,
                f.get(DayRouteHeader.class), 
                f.get(Route.class),
                f.byDate(ServiceVisit.class),
                f.get(Cancellation.class),
                translator,
                dayTimeIntervalUtil));
        
        // Takes the visitProfileProvider argument rather than a provider from f. No VisitProfile
        // entry exists in the servlet's map, so f.get(VisitProfile.class) would return null there.
        controller.registerFactory(VisitProfile.class, 
            new VisitProfileAttributeFactory(controller, 
                f.get(ResourceGroup.class), 
                propertyService, 
                translator,
                visitProfileProvider,
                activityLogService)
        );
        
        controller.registerFactory(DayRouteHeader.class, 
            new DayRouteAttributeFactory(controller, 
                propertyService, 
                f.get(ResourceGroup.class),
                f.get(Qualification.class),
                translator));
                
        controller.registerFactory(ActivityType.class, 
            new ActivityTypeAttributeFactory(controller, 
                f.get(ResourceGroup.class), 
                propertyService,
                translator));
                
        // Registered before the two planning statistics factories below, which depend on it being
        // in the controller already.
        controller.registerFactory(ActivityLog.class, 
            new ActivityLogAttributeFactory(controller, 
                f.get(Employee.class), 
                f.get(ResourceGroup.class), 
                propertyService, 
                f.get(ActivityType.class),
                activityLogService,
                f.get(Contract.class),
                f.get(Route.class),
                f.get(ServiceAgreement.class),
                f.get(ServicePackage.class),
                translator));

        // The planning statistics add their attributes to the activity log factory registered
        // above, where the planning statistics rule logs each planning run and suggestion.
        new PlanningStatisticsFactory(controller,
                f.get(PlanningOperation.class),
                f.get(Route.class),
                f.get(Employee.class),
                f.get(ResourceGroup.class),
                propertyService,
                "PlanningStatistics",
                translator);

        // Like the factory above, the constructed object is not kept, so whatever it contributes
        // must be recorded on the controller by its constructor. It also receives the activity log
        // service directly.
        new PlanningSuggestionStatisticsFactory(controller,
                f.get(PlanningProfile.class),
                f.get(Employee.class),
                activityLogService,
                f.get(ResourceGroup.class),
                f.get(Route.class),
                propertyService,
                "PlanningSuggestionStatistics",
                translator);

        // Registered unconditionally, even when the servlet path left Debtor out of the map; f.get
        // then supplies null.
        controller.registerFactory(Debtor.class, 
                new DebtorAttributeFactory(controller, 
                    f.get(Debtor.class), 
                    f.get(ResourceGroup.class),
                    propertyService,
                    translator));

        // Combines customer, employee, debtor, date-based visit, route, group and cancellation
        // providers. The ServiceVisit provider again comes through byDate.
        controller.registerFactory(InvoiceCandidate.class,
                new InvoiceAttributeFactory(controller,
                        f.get(Customer.class),
                        f.get(Employee.class),
                        f.get(Debtor.class),
                        f.byDate(ServiceVisit.class),
                        f.get(Route.class),
                        f.get(ResourceGroup.class),
                        f.get(Cancellation.class),
                        propertyService,
                        translator));

        controller.registerFactory(Note.class, 
                new NoteAttributeFactory(controller, 
                    f.get(Customer.class), 
                    f.get(Employee.class),
                    f.get(ResourceGroup.class),
                    propertyService, translator));
        
        controller.registerFactory(Item.class, 
                    new ItemAttributeFactory(controller, 
                        f.get(ResourceGroup.class),
                        propertyService, translator));
        
        controller.registerFactory(PropertySet.class, 
                new PropertySetAttributeFactory(controller, 
                    f.get(ResourceGroup.class), 
                    propertyService, translator));
        
        // Here ServiceVisit is fetched with plain get. Together with RotaVisit and
        // ServiceAgreement, it gives this factory providers for several related types.
        controller.registerFactory(Violation.class, 
            new ViolationAttributeFactory(controller, 
                f.get(Violation.class), 
                f.get(ServiceAgreement.class), 
                f.get(ServiceVisit.class), 
                f.get(Route.class), 
                f.get(RotaVisit.class),
                f.get(ResourceGroup.class), 
                propertyService, 
                translator,
                dayTimeIntervalUtil));

        controller.registerFactory(RouteGroup.class, 
            new RouteGroupAttributeFactory(controller, 
                f.get(ResourceGroup.class), 
                propertyService, translator));
                
        // Registered after Location, RouteGroup and the other types it depends on, though only the
        // providers from f, not the registration order, feed its constructor.
        controller.registerFactory(Route.class, 
            new RouteAttributeFactory(controller, 
                f.get(Employee.class), 
                f.get(ResourceGroup.class), 
                f.get(RouteGroup.class), 
                propertyService,
                f.get(Customer.class),
                f.get(Qualification.class),
                f.get(Location.class),
                translator));
                
        // Same fully qualified Module name as in the map, so the key matches the one used there.
        controller.registerFactory(dk.jalrolix.dispatch.module.Module.class, 
            new ModuleAttributeFactory(controller, 
                f.get(ResourceGroup.class), 
                propertyService, 
                translator));

        // Both ServiceAgreement and RotaVisit are fetched through bySource, so their providers
        // must be ResourceBySourceProvider instances or the cast throws.
        controller.registerFactory(RotaVisit.class, 
            new RotaVisitAttributeFactory(controller, 
                f.bySource(ServiceAgreement.class), 
                f.bySource(RotaVisit.class), 
                f.get(ResourceGroup.class),
                propertyService,
                f.get(Route.class), 
                translator));
                              
        controller.registerFactory(PlanningSuggestion.class, 
                new PlanningSuggestionAttributeFactory(controller, 
                    f.get(ResourceGroup.class), 
                    propertyService, 
                    f.get(PlanningProfile.class), 
                    translator));
                
        controller.registerFactory(PlanningProfile.class, 
                new PlanningProfileAttributeFactory(controller, 
                    f.get(ResourceGroup.class), 
                    propertyService,
                    translator));
        
        controller.registerFactory(PlanningOperation.class, 
                new PlanningOperationAttributeFactory(controller, 
                    f.get(ResourceGroup.class), 
                    propertyService, 
                    f.get(PlanningProfile.class),
                    translator));

        // Last registration. Any factory registered after the loop below would not receive the
        // default modification attribute.
        controller.registerFactory(Command.class, 
                new CommandAttributeFactory(controller,
                    f.get(ResourceGroup.class),
                    propertyService, 
                    translator));
        
        
        /**
         * Gives every registered factory a default ResourceModification attribute for viewing
         */
        for(Class<? extends AbstractResource> type : controller.getFactoryTypes()){
            // Each type gets its own ResourceModification instance built on the Employee provider.
            // The attribute is added for the support theme and only for the VIEW attribute type,
            // given as a one-element immutable set.
            controller.getFactory(type)
                .addDefaultAttribute(
                    new ResourceModification(f.get(Employee.class), true), 
                    ResourceAttributeFactory.supportTheme, Set.of(ResourceAttributeType.VIEW));
        }
        
    }
    
}

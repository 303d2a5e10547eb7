/*
 * Central violation service: it stores Violation resources through the inherited resource-service
 * machinery and keeps one validator per validated resource class (service visits, repeated service
 * visits, rota visits, service agreements, day route headers and employees). activate records the
 * collaborating services, activates the superclass with the storage and then eagerly builds the
 * validators, each of which is given this service and the property service. shutdown closes and
 * drops every validator, so a later activate builds fresh ones. The validator getters are
 * idempotent: calling one again returns the instance already held in the map.
 */
package dk.jalrolix.dispatch.validation.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.contract.ContractService;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dutyroster.DutyRosterServiceFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.module.ModuleService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.dayroute.DayRouteValidator;
import dk.jalrolix.dispatch.validation.employee.EmployeeValidator;
import dk.jalrolix.dispatch.validation.rotavisit.RotaVisitValidator;
import dk.jalrolix.dispatch.validation.serviceagreement.ServiceAgreementValidator;
import dk.jalrolix.dispatch.validation.servicevisit.ServiceVisitValidator;
import dk.jalrolix.dispatch.validation.storage.ViolationStorageinterface;
import dk.jalrolix.dispatch.validation.virtualvisit.VirtualVisitValidator;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Single point of all resource validation
 */
public class ValidationServiceImpl extends AbstractResourceService<Violation> implements ValidationService {

    private final Logger log = Logger.getLogger(ValidationServiceImpl.class.getName());

    private CalendarService calendarService;
    private RotaService rotaService;
    private ServiceAgreementService serviceAgreementService;
    private CustomerService customerService;
    private EmployeeService employeeService;
    private ActivityLogService activityLogService;
    private ModuleService moduleService;
    private RouteService routeService;
    private QualificationService qualificationService;
    private PropertyService propertyService;
    private DayRouteService dayRouteService;

    /**
     * One validator per resource class. Creation is lazy through computeIfAbsent, so each one is
     * built and bound at most once per activation.
     */
    ConcurrentHashMap<Class<? extends AbstractResource>, AbstractValidator<?>> validators = new ConcurrentHashMap<>();

    /**
     * The services must be stored in the fields before registerCalendar runs, because the
     * validator factories read these fields rather than the parameters; moving that call earlier
     * would build validators with null collaborators.
     */
    public void activate(PropertyService propertyService, ViolationStorageinterface database, CalendarService calendarService, RouteService routeService, DayRouteService dayRouteService, RotaService rotaService, ServiceAgreementService adminService, CustomerService customerService, EmployeeService employeeService, GeoLocationService geoService, ActivityLogService activityLogService, ContractService contractService, ModuleService moduleService, QualificationService qualificationService) {
        super.activate(database, propertyService);

        this.propertyService = propertyService;
        this.calendarService = calendarService;
        this.routeService = routeService;
        this.dayRouteService = dayRouteService;

        this.rotaService = rotaService;
        this.serviceAgreementService = adminService;
        this.customerService = customerService;
        this.employeeService = employeeService;
        this.activityLogService = activityLogService;
        this.moduleService = moduleService;
        this.qualificationService = qualificationService;

        this.storage = database;

        registerCalendar();
    }

    /**
     * Calls each validator getter once, so the validators are created at activation rather than on
     * first use; the return values are discarded because the map keeps them.
     */
    private void registerCalendar() {
        log.info("Added visit validation handlers");

        getServiceVisitValidator();
        getVirtualVisitValidator();
        getRotaVisitValidator();
        getServiceAgreementValidator();
        getDayRouteValidator();
        getEmployeeValidator();
    }

    @Override
    protected void shutdown() {
        super.shutdown();
        // Each validator is closed before the map is cleared; once it is cleared, the next getter
        // call builds a new instance.
        this.validators.values().forEach(v -> v.close());
        this.validators.clear();
    }

    /**
     * The service visit validator is built against the default route calendar and then bound to
     * the personal calendar and to resource streams; both binds happen inside the mapping
     * function, so they run only for the instance that ends up in the map.
     */
    private AbstractValidator<?> getServiceVisitValidator() {
        return this.validators.computeIfAbsent(ServiceVisit.class, x -> {
            ServiceVisitValidator v = new ServiceVisitValidator(this.serviceAgreementService, this.customerService, this.employeeService, calendarService.getDefaultRouteCalendar(), routeService, dayRouteService, this.rotaService, qualificationService, this, propertyService);
            v.bindPersonalCalender(calendarService);
            v.bindResourceStreams();
            return v;
        });
    }

    private AbstractValidator<?> getVirtualVisitValidator() {
        return this.validators.computeIfAbsent(RepeatedServiceVisit.class, x -> new VirtualVisitValidator(this.serviceAgreementService, this.customerService, this.employeeService, this.calendarService, routeService, dayRouteService, this.rotaService, qualificationService, this, propertyService));
    }

    /**
     * Unlike the service visit validator, this one binds only the personal calendar and not
     * resource streams.
     */
    private AbstractValidator<?> getRotaVisitValidator() {
        return this.validators.computeIfAbsent(RotaVisit.class, x -> {
            RotaVisitValidator v = new RotaVisitValidator(this.serviceAgreementService, this.customerService, this.employeeService, calendarService.getDefaultRouteCalendar(), this.routeService, this.rotaService, qualificationService, this, propertyService);
            v.bindPersonalCalender(this.calendarService);
            return v;
        });
    }

    /**
     * When rotaService is null the mapping function returns null, and
     * ConcurrentHashMap.computeIfAbsent then records no entry, so no service agreement validator
     * exists and each later call tries the construction again and returns null while the rota
     * service is still missing.
     */
    private AbstractValidator<?> getServiceAgreementValidator() {
        return this.validators.computeIfAbsent(ServiceAgreement.class, x -> Optional
                .ofNullable(this.rotaService)
                .map(rota -> new ServiceAgreementValidator(this.serviceAgreementService, rota, this, propertyService))
                .orElse(null)
        );
    }

    /**
     * The duty roster service is not injected; it is made here by wrapping the property and
     * activity log services.
     */
    private AbstractValidator<?> getDayRouteValidator() {
        return this.validators.computeIfAbsent(DayRouteHeader.class, x -> new DayRouteValidator(this.dayRouteService, this.routeService, this, employeeService, activityLogService, DutyRosterServiceFactory.wrap(propertyService, activityLogService), moduleService, propertyService));
    }

    private AbstractValidator<?> getEmployeeValidator() {
        return this.validators.computeIfAbsent(Employee.class, x -> new EmployeeValidator(this, propertyService, employeeService, routeService, dayRouteService));
    }

    @Override
    public List<Class<? extends AbstractResource>> getSourceTypes() {
        // Returns only the root AbstractResource class, not the individual classes that have
        // validators.
        return Arrays.asList(AbstractResource.class);
    }

    @Override
    public Violation getResourceUpdateInstance(Violation model, Map<String, String> properties, Version v) {
        // Copies id, subtype, severity, state, reference id and dates from the model but takes the
        // given properties and version; since the model's severity is passed explicitly, a
        // non-null severity wins over any severity entry in the new properties.
        return new ViolationImpl(model, properties, v);
    }
}

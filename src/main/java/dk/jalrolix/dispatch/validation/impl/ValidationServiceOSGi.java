/*
 * Container-facing variant of the validation service: dependencies arrive one by one through the
 * bind methods and are kept in this class's own fields, which are separate from the superclass's
 * private fields of the same names. activate then derives the contract and module services, opens
 * an SQL connection for Violation storage, wraps it in a size-limited cache configured from
 * properties, activates the database service with the uncached store and finally forwards
 * everything to the superclass activate, which builds the validators. The property and database
 * services must be bound before activate, since it dereferences both.
 */
package dk.jalrolix.dispatch.validation.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.contract.ContractService;
import dk.jalrolix.dispatch.contract.ContractUtil;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.database.ResourceStorageCacheUtil;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.module.ModuleService;
import dk.jalrolix.dispatch.module.ModuleUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.storage.ViolationDatabase;
import dk.jalrolix.dispatch.validation.storage.ViolationStorageCache;
import dk.au.perpos.core.database.DatabaseService;

public class ValidationServiceOSGi extends ValidationServiceImpl implements CommandProvider, ServerModule {

    /**
     * Shadows the superclass field of the same name; only this copy is written by
     * bindCalendarService, and it reaches the superclass solely through the super.activate call.
     */
    private CalendarService calendarService;
    private GeoLocationService geoService;
    private ServiceAgreementService serviceAgreementService;
    private CustomerService customerService;
    private EmployeeService employeeService;
    private RotaService rotaService;
    private DatabaseService databaseService;
    private ActivityLogService activityLogService;
    /**
     * contractService and moduleService have no bind method; activate fills them from the property
     * service.
     */
    private ContractService contractService;
    private PropertyService propertyService;
    private ModuleService moduleService;
    private RouteService routeService;
    private QualificationService qualificationService;
    private DayRouteService dayRouteService;

    @Override
    public void activate() {
        // Derived again on every activate from the bound property service, which must be non-null
        // at this point.
        contractService = ContractUtil.getContractService(propertyService);
        moduleService = ModuleUtil.getModuleService(propertyService);

        // The raw store is used twice: directly for the database service activation below and,
        // wrapped in the cache, as the storage handed to the superclass.
        SQLDatabase validationConn = SQLDatabaseFactory.getConnection(Violation.class, propertyService);
        ViolationDatabase dbValidation = new ViolationDatabase(validationConn);

        PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
        ResourceStorageCacheUtil cacheUtil = new ResourceStorageCacheUtil(propertyUtils);
        ViolationStorageCache dbViolationCached = new ViolationStorageCache(dbValidation, propertyUtils);

        // set component default cache sizes and filter windows
        dbViolationCached.setCacheSize(propertyUtils.getInt("dk.jalrolix.dispatch.admin.violationcachesize", 10000), cacheUtil.getExpireAfterAccessDuration("admin.violation"));
        // Per-source cache sizes are set here for the three visit classes only, each defaulting to
        // 10000 entries when its property is absent.
        dbViolationCached.setCacheBySourceSize(ServiceVisit.class, propertyUtils.getInt("dk.jalrolix.dispatch.admin.violation.byservicevisit.cachesize", 10000));
        dbViolationCached.setCacheBySourceSize(RotaVisit.class, propertyUtils.getInt("dk.jalrolix.dispatch.admin.violation.byrotavisit.cachesize", 10000));
        dbViolationCached.setCacheBySourceSize(RepeatedServiceVisit.class, propertyUtils.getInt("dk.jalrolix.dispatch.admin.violation.byrepeatedvisit.cachesize", 10000));
        // The resource group cache filter window defaults to 600000 when the property is unset.
        dbViolationCached.useResourceGroupCache(propertyUtils.getInt("dk.jalrolix.dispatch.validation.cachefilterwindow", 600000));

        // Runs before super.activate, so the database service is activated before any validator is
        // created.
        this.databaseService.activate(dbValidation, validationConn);

        // The cached wrapper, not dbValidation, becomes the service's storage.
        super.activate(propertyService, dbViolationCached, this.calendarService, this.routeService, this.dayRouteService, this.rotaService, this.serviceAgreementService, this.customerService, this.employeeService, this.geoService, this.activityLogService, this.contractService, this.moduleService, this.qualificationService);
    }

    protected void bindCalendarService(CalendarService calendarService) {
        this.calendarService = calendarService;
    }

    protected void bindGeoLocationService(GeoLocationService geoService) {
        this.geoService = geoService;
    }

    protected void bindServiceAgreementService(ServiceAgreementService serviceAgreementService) {
        this.serviceAgreementService = serviceAgreementService;
    }

    protected void bindCustomerService(CustomerService customerService) {
        this.customerService = customerService;
    }

    protected void bindEmployeeService(EmployeeService employeeService) {
        this.employeeService = employeeService;
    }

    protected void bindRotaService(RotaService rotaService) {
        this.rotaService = rotaService;
    }

    protected void bindActivityLogService(ActivityLogService activityLogService) {
        this.activityLogService = activityLogService;
    }

    /**
     * Also derives the qualification service at bind time, so rebinding the property service
     * replaces it, while the contract and module services change only when activate runs again.
     */
    protected void bindPropertyService(PropertyService propertyService) {
        this.propertyService = propertyService;
        this.qualificationService = QualificationUtil.getQualificationService(propertyService);
    }

    /**
     * Must be called before activate, which calls activate on this service without a null check.
     */
    protected void bindDatabaseConnection(DatabaseService conn) {
        this.databaseService = conn;
    }

    protected void bindRouteService(RouteService routeService) {
        this.routeService = routeService;
    }

    protected void bindDayRouteService(DayRouteService dayRouteService) {
        this.dayRouteService = dayRouteService;
    }

    @Override
    public String getHelp() {
        // The console help text is empty.
        return "";
    }
}

/*
 * Adapts the planning service to the server module lifecycle. Bind methods store each injected
 * service in a field, and activate passes them all to the superclass setup before connecting its
 * event rules to the command service's update stream. Deactivate shuts those rules down again.
 * Binding the property service also derives four further services from it, and the calendar
 * service is kept only as a deferred lookup. Every bind must happen before activate, which reads
 * the fields as they stand, and two console methods run ImporterKorselskontoret over files.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.external.pull.ExternalPersonalCalendar;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.contract.ContractService;
import dk.jalrolix.dispatch.contract.ContractUtil;
import dk.jalrolix.dispatch.core.console.CommandInterpreter;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.PlanningOperationUtil;
import dk.jalrolix.dispatch.planning.PlanningProfileService;
import dk.jalrolix.dispatch.planning.PlanningProfileUtil;
import dk.jalrolix.dispatch.planning.migration.ImporterKorselskontoret;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRule;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class PlanningServiceOSGi extends PlanningServiceImpl implements ServerModule, CommandProvider {

    /**
     * Used only by the two import methods, not by activate.
     */
    private GeoLocationService geoLocationService;
    private GeoDistanceService distanceService;
    private RotaService rotaService;
    private CustomerService customerService;
    private ServiceAgreementService serviceAgreementService;
    private EmployeeService employeeService;
    private RouteCalendar routeCalendar;
    private RouteService routeService;
    private CommandService commandService;
    private PropertyService propertyService;
    private PlanningProfileService planningProfileService;
    private PlanningOperationService planningOperationService;
    private QualificationService qualificationService;
    private DayRouteService dayRouteService;
    /**
     * Like the geo location service, needed only by the import methods.
     */
    private ResourceGroupService resourceGroupService;
    private ActivityLogService activityLogService;
    private ContractService contractService;
    /**
     * A supplier, not a calendar: each get() looks the personal calendar up again through the
     * calendar service.
     */
    private Supplier<PersonalCalendar> personalCalendar;
    private ValidationService validationService;
    /**
     * Typed as ResourceProvider<Location>, the type that the superclass activate takes, even
     * though bindLocationService receives a LocationService.
     */
    private ResourceProvider<Location> locationService;


    /**
     * Relies on every bind having run, since the superclass setup reads the fields directly. The
     * rules are then set up with one stream only: the command service's resourceUpdated stream,
     * keyed by Command.class.
     */
    @Override
    public void activate() {
        super.activate(distanceService, customerService, serviceAgreementService, employeeService,personalCalendar, routeCalendar, routeService, dayRouteService,rotaService,qualificationService, propertyService,planningProfileService, planningOperationService, commandService, activityLogService, contractService, validationService, locationService);
        Map<Class<? extends AbstractResource>, ResourceEventStream<? extends AbstractResource>> streams = Map.of(Command.class, commandService.resourceUpdated());
        this.getEventRules().forEach(er -> ResourceEventRule.setupHandler(er,streams));
    }

    @Override
    public void deactivate() {
        // Shuts down the same rule list that activate set up. Calling it before activate throws,
        // because getEventRules cannot build its list while the rule is still null.
        this.getEventRules().forEach(ResourceEventRule::shutdown);
    }

    protected void bindLocationService(LocationService locationService) {
        this.locationService = locationService;
    }

    protected void bindGeoLocationService(GeoLocationService locationService) {
        this.geoLocationService = locationService;
    }

    protected void bindGeoDistanceService(GeoDistanceService distanceService) {
        this.distanceService = distanceService;
    }

    protected void bindRotaService(RotaService rotaService) {
        this.rotaService = rotaService;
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

    protected void bindRouteCalendar(RouteCalendar routeCalendar) {
        this.routeCalendar = routeCalendar;
    }

    protected void bindRouteService(RouteService routeService) {
        this.routeService = routeService;
    }

    protected void bindDayRouteService(DayRouteService dayRouteService) {
        this.dayRouteService = dayRouteService;
    }

    protected void bindResourceGroupService(ResourceGroupService resourceGroupService) {
        this.resourceGroupService = resourceGroupService;
    }

    protected void bindValidationService(ValidationService validationService) {
        this.validationService = validationService;
    }



    /**
     * Besides storing the property service, this derives the planning profile, planning operation,
     * qualification and contract services from it, which is why those four have no bind method of
     * their own. Rebinding replaces all five at once.
     */
    protected void bindPropertyService(PropertyService propertyService) {
        this.propertyService = propertyService;
        this.planningProfileService = PlanningProfileUtil.getPlanningProfileService(propertyService);
        this.planningOperationService = PlanningOperationUtil.getPlanningOperationService(propertyService);
        this.qualificationService = QualificationUtil.getQualificationService(propertyService);
        this.contractService = ContractUtil.getContractService(propertyService);
    }

    protected void bindCommandService(CommandService commandService) {
        this.commandService = commandService;
    }


    protected void bindActivityLogService(ActivityLogService activityLogService) {
        this.activityLogService = activityLogService;
    }

    /**
     * Public, unlike the other binds. It stores only a lambda that captures calendarService. Each
     * get() fetches the calendar by the external personal calendar id and casts it, which throws
     * ClassCastException if that id resolves to a calendar that is not a PersonalCalendar.
     */
    public void bindCalendarService(CalendarService calendarService) {
        this.personalCalendar = () -> (PersonalCalendar) calendarService.getRouteCalendar(ExternalPersonalCalendar.getPersonalCalendarId());
    }

    @Override
    public String getHelp() {
        return "";
    }

    /**
     * Imports one spreadsheet for each pair of date and vogne entry from a fixed base directory.
     * With one date and ten entries it reads ten files; entry 3, for example, gives
     * Vogn3-<date>.xlsx. The first exception ends both loops and propagates to the caller.
     */
    public void _loadKorsel(CommandInterpreter ci) throws Exception {

        File base = new File("/Users/user/Downloads/korselskontoret-enuge");
        List<Integer> vogne = Arrays.asList(1,3,18,19,27,46,51,52,53,54);
        List<String> dates = Arrays.asList("04.10.2021");

        for (String date : dates) {
            for (Integer vogn : vogne) {
                File file = new File(base, "Vogn" + vogn + "-" + date + ".xlsx");
                // A fresh importer per file; try-with-resources closes it even when loadKorsel
                // throws.
                try (ImporterKorselskontoret korselskontoretImporter = new ImporterKorselskontoret(resourceGroupService, customerService, geoLocationService, serviceAgreementService)) {
                    korselskontoretImporter.loadKorsel(file);
                }
            }
        }
    }

    /**
     * Reads korselskontoret.txt, resolved against the process working directory, through one
     * importer that is closed afterwards; exceptions propagate.
     */
    public void _loadKorselOriginal(CommandInterpreter ci) throws Exception {
        File file = new File("korselskontoret.txt");

        try (ImporterKorselskontoret korselskontoretImporter = new ImporterKorselskontoret(resourceGroupService, customerService, geoLocationService, serviceAgreementService)) {
            korselskontoretImporter.loadKorselOriginal(file);
        }
    }
}

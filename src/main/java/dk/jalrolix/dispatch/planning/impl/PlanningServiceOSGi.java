/*
 * Connects the planning service to a component lifecycle: each bind method stores an injected
 * dependency in a field, and activate passes those fields to the superclass activate, so the binds
 * must run before activate. bindPropertyService also builds four more services from the property
 * service. bindCalendarService sets up a supplier that looks up the personal calendar each time it
 * is called. activate may first register a hardcoded external personal calendar, then hooks the
 * inherited event rules to the command update stream, and deactivate shuts those rules down again.
 * Two console commands load files through ImporterKorselskontoret.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.external.pull.ExternalCalendarVisitProviderHardcoded;
import dk.jalrolix.dispatch.calendar.external.pull.ExternalCalenderVisitProviderInterface;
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
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.dutyroster.WorktimeFinalUtil;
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

public class PlanningServiceOSGi extends PlanningServiceImpl implements CommandProvider, ServerModule {

    private GeoLocationService geoLocationService;

    private GeoDistanceService distanceService;

    private RotaService rotaService;

    private CustomerService customerService;

    private ServiceAgreementService serviceAgreementService;

    private EmployeeService employeeService;

    private RotaCalendar routeCalendar;

    private RouteService routeService;

    private CommandService commandService;

    private PropertyService propertyService;

    private PlanningProfileService planningProfileService;

    private PlanningOperationService planningOperationService;

    private QualificationService qualificationService;

    private DayRouteService dayRouteService;

    private ResourceGroupService resourceGroupService;

    private ActivityLogService activityLogService;

    private DutyRosterService dutyRosterService;

    private ContractService contractService;

    private Supplier<PersonalCalendar> personalCalendar;

    private ValidationService validationService;

    private ResourceProvider<Location> locationService;

    private CalendarService calendarService;

    @Override
    public void activate() {
        // The flag defaults to false, so the hardcoded calendar is only registered when the
        // environment property is set to true. It is added before super.activate, so the
        // personalCalendar supplier can already find it during activation.
        if (propertyService.getEnvironmentPropertyUtils().getBoolean("addHardcodedExternalEmployeeCalendar", false)) {
            addHardCodedPersonalCalendar(calendarService, routeService, contractService, employeeService, activityLogService, customerService);
        }
        // Arguments are positional and come straight from the bound fields, so any bind that has
        // not run yet passes null here.
        super.activate(distanceService, customerService, serviceAgreementService, employeeService, personalCalendar, routeCalendar, routeService, dayRouteService, rotaService, qualificationService, propertyService, planningProfileService, planningOperationService, commandService, activityLogService, dutyRosterService, contractService, validationService, locationService);
        // Map.of builds an immutable map with exactly one entry, the Command type mapped to the
        // command service's update stream, and every event rule is handed this same map.
        Map<Class<? extends AbstractResource>, ResourceEventStream<? extends AbstractResource>> streams = Map.of(
            Command.class, commandService.resourceUpdated()
        );
        // This runs after super.activate, so the superclass has all its dependencies before any
        // rule handler is set up.
        this.getEventRules().forEach(er -> ResourceEventRule.setupHandler(er, streams));
    }

    /**
     * Wraps a WorktimeFinalUtil in a hardcoded visit provider, builds an ExternalPersonalCalendar
     * on it and registers that calendar with the calendar service. contractService must already be
     * set, and it comes from bindPropertyService.
     */
    private void addHardCodedPersonalCalendar(CalendarService calendarService, RouteService routeService, ContractService contractService, EmployeeService employeeService, ActivityLogService activityLogService, CustomerService customerService) {

        // The parameters hide the same-named fields. dutyRosterService here is read from the
        // field instead.
        WorktimeFinalUtil worktimeFinalUtil = new WorktimeFinalUtil(contractService, employeeService, dutyRosterService);

        ExternalCalenderVisitProviderInterface personalVisitProvider = new ExternalCalendarVisitProviderHardcoded(worktimeFinalUtil);

        // This local personalCalendar hides the supplier field of the same name. The field is not
        // changed here.
        PersonalCalendar personalCalendar = new ExternalPersonalCalendar(PersonalCalendar.getPersonalCalendarId(), personalVisitProvider, customerService, employeeService, routeService);

        calendarService.addRouteCalendar(personalCalendar);
    }

    @Override
    public void deactivate() {
        // Undoes the rule setup done in activate. The bound fields keep their values.
        this.getEventRules().forEach(er -> er.shutdown());
    }

    /**
     * The field has type ResourceProvider<Location>, so super.activate receives the location
     * service through that type.
     */
    protected void bindLocationService(LocationService locationService) {
        this.locationService = locationService;
    }

    /**
     * geoLocationService is not passed to super.activate. Only the two import commands use it.
     */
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

    protected void bindRouteCalendar(RotaCalendar routeCalendar) {
        this.routeCalendar = routeCalendar;
    }

    protected void bindRouteService(RouteService routeService) {
        this.routeService = routeService;
    }

    protected void bindDayRouteService(DayRouteService dayRouteService) {
        this.dayRouteService = dayRouteService;
    }

    /**
     * Like geoLocationService, this is used only to build the importers in the console commands.
     */
    protected void bindResourceGroupService(ResourceGroupService resourceGroupService) {
        this.resourceGroupService = resourceGroupService;
    }

    protected void bindValidationService(ValidationService validationService) {
        this.validationService = validationService;
    }

    /**
     * Rebinding the property service replaces all four derived services at once. The derived
     * services are planning profile, planning operation, qualification and contract.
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

    protected void bindDutyRosterService(DutyRosterService dutyRosterService) {
        this.dutyRosterService = dutyRosterService;
    }

    protected void bindActivityLogService(ActivityLogService activityLogService) {
        this.activityLogService = activityLogService;
    }

    /**
     * Unlike the other bind methods, this one is public.
     */
    public void bindCalendarService(CalendarService calendarService) {
        this.calendarService = calendarService;
        // The lambda captures the parameter and does the lookup on every get call, so it returns
        // whatever calendar is registered under that id at the time. If the registered calendar is
        // not a PersonalCalendar, the cast throws ClassCastException.
        personalCalendar = () -> (PersonalCalendar) calendarService.getRouteCalendar(ExternalPersonalCalendar.getPersonalCalendarId());
    }

    @Override
    public String getHelp() {
        // The help text is empty, so this provider shows no command help.
        return "";
    }

    /**
     * ci is not used. With one date and ten vehicle numbers this loads ten files; for example,
     * vehicle 18 gives "Vogn18-04.10.2021.xlsx" in the base folder.
     */
    public void _loadKorsel(CommandInterpreter ci) throws Exception {
        File base = new File("/Users/user/Downloads/korselskontoret-enuge");
        List<Integer> vogne = Arrays.asList(new Integer[] {1, 3, 18, 19, 27, 46, 51, 52, 53, 54});
        List<String> dates = Arrays.asList(new String[] {"04.10.2021"});
        for (String date : dates) {
            for (Integer vogn : vogne) {
                File file = new File(base, "Vogn" + vogn + "-" + date + ".xlsx");
                // A new importer is made for each file and closed by try-with-resources after that
                // load. An exception from any file ends the loops and propagates to the caller.
                try (ImporterKorselskontoret korselskontoretImporter = new ImporterKorselskontoret(this.resourceGroupService, this.customerService, geoLocationService, this.serviceAgreementService);) {
                    korselskontoretImporter.loadKorsel(file);
                }
            }
        }
    }

    /**
     * Reads a single text file resolved against the process working directory, using the
     * original-format loader. ci is not used.
     */
    public void _loadKorselOriginal(CommandInterpreter ci) throws Exception {
        File file = new File("korselskontoret.txt");
        try (ImporterKorselskontoret korselskontoretImporter = new ImporterKorselskontoret(this.resourceGroupService, this.customerService, geoLocationService, this.serviceAgreementService);) {
            korselskontoretImporter.loadKorselOriginal(file);
        }
    }

}

/*
 * Wires day route header validation into the generic validator framework. The constructor
 * registers a single OutsideWorkHours check and, only when the duty roster module is active,
 * subscribes to update streams from day routes, routes, employees and duty rosters. The overridden
 * lookups let the base class turn an employee or a duty day into the day route headers to
 * revalidate, and fetch a single header by id and date.
 */
package dk.jalrolix.dispatch.validation.dayroute;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.dutyroster.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.module.ModuleService;
import dk.jalrolix.dispatch.module.ModuleUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.impl.AbstractValidator;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Validator for day route related violations.
 */
public class DayRouteValidator extends AbstractValidator<DayRouteHeader> {

	private DutyRosterService dutyRosterService;
	private DayRouteService dayRouteService;

	@Override
	protected List<DayRouteHeader> getResourcesByEmployee(Employee employee) {
		// The lookup starts from today's duty days, with null passed as the end date, and maps
		// each one through getResourcesByDutyRoster. An employee with three duty days therefore
		// yields the concatenated headers of those three days.
		List<DutyDay> list = dutyRosterService.getResourcesBySource(Employee.class, employee.getId(), LocalDate.now(), null);
		return list.stream().map(this::getResourcesByDutyRoster).flatMap(Collection::stream).collect(Collectors.toList());
	}

	@Override
	protected List<DayRouteHeader> getResourcesByDutyRoster(DutyDay dd) {
		// Passing the duty day's date as both bounds limits the lookup to that single day.
		return dayRouteService.getResourcesBySource(Employee.class, dd.getSourceId(Employee.class), dd.getDate(), dd.getDate());
	}

	public DayRouteValidator(
			DayRouteService dayRouteService, 
			RouteService routeService,  
			ValidationService service, 
			EmployeeService employeeService, 
			ActivityLogService activityLogService, 
			DutyRosterService dutyRosterService, 
			ModuleService moduleService,
			PropertyService propertyService) {
		super(service, propertyService);

		this.dayRouteService = dayRouteService;
		this.dutyRosterService = dutyRosterService;

		// One WorktimeAgreedUtil instance is built here and handed to the check.
		WorktimeAgreedUtil workTimeUtil = new WorktimeAgreedUtil(employeeService, dutyRosterService);
		addValidator(new OutsideWorkHours(workTimeUtil, activityLogService, dutyRosterService));

		// hook up the other observers - if available (as they all depend upon the dutyroster module just use this as criterion)
		if (new ModuleUtil(moduleService, propertyService).isModuleActivated("dk.jalrolix.dispatch.dutyroster")) {
			addResoureStream(dayRouteService.resourceUpdated());
			addResoureStream(routeService.resourceUpdated());
			addResoureStream(employeeService.resourceUpdated());
			addResoureStream(dutyRosterService.resourceUpdated());
		}
	}
	
	@Override
	protected DayRouteHeader getResource(String resourceId, LocalDate date) {
		return dayRouteService.getDayRouteHeader(resourceId, date);
	}
}

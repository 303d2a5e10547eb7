/*
 * Revalidates day-route headers with a single OutsideWorkHours check, which shares one
 * WorktimeAgreedUtil built from the employee and activity-log services. Headers are found in three
 * ways: from an employee through that employee's activity logs, from an activity log through its
 * source id and date, or directly by id and date. Update streams from the day-route, route,
 * activity-log and employee services are registered only when the duty-roster module is activated,
 * and that is read once, at construction.
 */
package dk.jalrolix.dispatch.validation.dayroute;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.module.ModuleService;
import dk.jalrolix.dispatch.module.ModuleUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceByDateService;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.impl.AbstractValidator;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class DayRouteValidator extends AbstractValidator<DayRouteHeader> {
	
	private ResourceByDateService<ActivityLog> activityLogService;
	private DayRouteService dayRouteService;
	
	@Override
	protected List<DayRouteHeader> getResourcesByEmployee(Employee employee) {
		// Looks up the activity logs sourced by the employee starting today. Each log becomes a
		// list of headers through getResourcesByActivityLog, and those per-log lists are flattened
		// into one list.
		List<ActivityLog> list = activityLogService.getResourcesBySource(AbstractResource.class, employee.getId(), LocalDate.now(), null);
		return list.stream().map(this::getResourcesByActivityLog).flatMap(Collection::stream).collect(Collectors.toList());
	}
	

	@Override
	protected List<DayRouteHeader> getResourcesByActivityLog(ActivityLog al) {
		// The log's source id is passed as an Employee source, and the start and end are both the
		// log's date, so only headers for that single day come back.
		return dayRouteService.getResourcesBySource(Employee.class, al.getSourceId(), al.getDate(), al.getDate());
	}

	public DayRouteValidator(DayRouteService dayRouteService, RouteService routeService, ValidationService service, EmployeeService employeeService, ActivityLogService activityLogService, ModuleService moduleService, PropertyService propertyService) {
		super(service,propertyService);
		this.dayRouteService = dayRouteService;
		this.activityLogService = activityLogService;
		WorktimeAgreedUtil workTimeUtil = new WorktimeAgreedUtil(employeeService,activityLogService);
		addValidator(new OutsideWorkHours(workTimeUtil,activityLogService));
		boolean dutyRosterActivated = new ModuleUtil(moduleService,propertyService).isModuleActivated("dk.jalrolix.dispatch.dutyroster");
		if (dutyRosterActivated) {
			addResoureStream(dayRouteService.resourceUpdated());
			addResoureStream(routeService.resourceUpdated());
			addResoureStream(activityLogService.resourceUpdated());
			addResoureStream(employeeService.resourceUpdated());
		}
	}

	@Override
	protected DayRouteHeader getResource(String resourceId, LocalDate date) {
		return dayRouteService.getDayRouteHeader(resourceId, date);
	}

}

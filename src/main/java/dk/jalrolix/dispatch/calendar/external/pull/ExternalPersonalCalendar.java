/*
 * Personal calendar whose visits come from an external provider. A source id is resolved to a
 * customer, employee or route through the matching service, and the resolved resource is handed to
 * the provider together with the date range and branch filter; authentication is passed straight
 * through to the provider.
 */
package dk.jalrolix.dispatch.calendar.external.pull;

import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class ExternalPersonalCalendar extends PersonalCalendar {


	protected final CustomerService customerService;
	protected final EmployeeService employeeService;
	protected final RouteService routeService;
	private ExternalCalenderVisitProviderInterface visitProvider;

	public ExternalPersonalCalendar(String id,
			ExternalCalenderVisitProviderInterface visitProvider,
			CustomerService customerService,
			EmployeeService employeeService,
			RouteService routeService
			
			) {
 		// The calendar's tenant is taken from the customer service.
 		super(id, customerService.getTenantId());
		this.visitProvider = visitProvider;
		this.customerService = customerService;
		this.employeeService = employeeService;
		this.routeService = routeService;

	}

	@Override
	public void authenticate(Employee e, String apiKey,  String password) {
		visitProvider.authenticate(e,apiKey, password);

	}

	@Override
	public List<ServiceVisit> getResourcesBySource(
			Class<? extends AbstractResource> sourceType, String sourceId,
			LocalDate from, LocalDate to, ResourceBranchFilter branch) {

		// A known source type picks one service; any other type tries customer, employee and route
		// in that order.
		Stream<ResourceBySourceService<?>> stream;
		if (sourceType == Customer.class) {
			stream = Stream.of(customerService);
		} else if (sourceType == Employee.class) {
			stream = Stream.of(employeeService);
		} else if (sourceType == Route.class) {
			stream = Stream.of(routeService);
		} else {
			stream = Stream.of(customerService, employeeService, routeService);
		}

		// The stream is lazy and findFirst stops at the first service that returns a non-null
		// resource, so later services are not queried; if no service resolves the id, an empty
		// list is returned.
		List<ServiceVisit> visits = 
		stream.map(resourceService -> resourceService.getResource(sourceId))
				.filter(Objects::nonNull)
				.map(r -> visitProvider.getServiceVisits(r,
						from, to, branch))
		.findFirst().orElse(Collections.emptyList());
		return visits;

	}

}

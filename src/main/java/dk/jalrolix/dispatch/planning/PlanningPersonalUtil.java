/*
 * Gathers the calendar visits of the employees assigned to the day routes a planning command
 * targets, and passes them through a command's string properties as JSON under the
 * "personalVisits" key. Each route is fetched as its own task on a tenant-scoped fixed thread
 * pool. fetchAndSetPersonalVisits writes that entry, and getPersonalVisitsFromCommand later reads
 * it back from a command, so a command only carries visits if its properties were filled first. A
 * feature flag can turn fetching off, and an empty list is then still serialized.
 */
package dk.jalrolix.dispatch.planning;

import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.features.DecisionSupportFeature;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.planning.impl.RouteWhenProvider;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.webservices.utils.ServiceVisitJSONUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanningPersonalUtil {

	private final Logger log = Logger.getLogger(getClass().getName());

	private final PropertySetValueMonitor<Boolean> includePersonalCalendar;

	private final Function<Command, RouteWhenProvider> routeWhenProvider;

	private final Supplier<PersonalCalendar> personalCalendarSupplier;

	private final DayRouteService dayRouteHeaderService;

	private final ServiceVisitJSONUtil serviceVisitJSONUtil;

	private final ExecutorService executorService;

	public PlanningPersonalUtil(PropertyService propertyService, Function<Command, RouteWhenProvider> routeWhen,
			Supplier<PersonalCalendar> personalCalendarSupplier,
			DayRouteService dayRouteHeaderService, CustomerService customerService, ServiceAgreementService agreementService) {
		this.routeWhenProvider = routeWhen;
		this.personalCalendarSupplier = personalCalendarSupplier;
		this.dayRouteHeaderService = dayRouteHeaderService;
		this.serviceVisitJSONUtil = new ServiceVisitJSONUtil(customerService, agreementService);
        // The pool size and the include flag both come from the decision support feature
        // configuration, with defaults of 10 threads and true.
        var featureMonitor = DecisionSupportFeature.getFeatureConfigurationMonitor(propertyService);
        var threadCount = featureMonitor.getInteger("fetchPersonalVisitsThreadCount", 10);
		this.executorService = TenantExecutors.newFixedThreadPool(propertyService.getTenantId(), threadCount, "fetchPersonalVisits");
		this.includePersonalCalendar = featureMonitor.getBooleanParameterMonitor("includePersonalCalendar", true);
	}

	public void fetchAndSetPersonalVisits(Command command, Map<String, String> properties) {
		// The flag is read through its monitor on each call, so a changed property applies to
		// later calls without rebuilding this object.
		var personalVisits = includePersonalCalendar.getValue() ? fetchPersonalVisits(command) : List.<ServiceVisit>of();
		try {
			JSONObject json = serviceVisitJSONUtil.getResourcesAsJSON(personalVisits);
			// When serialization fails the key is never put, so hasPersonalVisits stays false for
			// these properties.
			properties.put("personalVisits",json.toString());
		} catch (JSONException e) {
			log.log(Level.SEVERE, "Error serializing personal visits to JSON", e);
		}
	}

	public List<ServiceVisit> getPersonalVisitsFromCommand(Command command) {
		var prop = command.getProperty("personalVisits");
		if (prop != null) {
			try {
				JSONObject json = new JSONObject(prop);
				return serviceVisitJSONUtil.getResourcesFromJSON(json);
			} catch (JSONException | ParseException e) {
				log.log(Level.SEVERE, "Error deserializing personal visits from JSON", e);
			}
		}
		// Null means there is no entry or it could not be parsed, while an empty list means the
		// entry holds no visits.
		return null;
	}

	public boolean hasPersonalVisits(Map<String, String> properties) {
		// This is true even when the stored JSON holds no visits, for example when the flag was
		// off.
		return properties.containsKey("personalVisits");
	}

	private PersonalCalendar getPersonalCalendar() {
		return personalCalendarSupplier.get();
	}

	private RouteWhenProvider getRouteWhenProvider(Command command) {
		return routeWhenProvider.apply(command);
	}

	private List<ServiceVisit> fetchPersonalVisits(Command command) {
		var routeIds = PlanningDayRouteCommand.getDayRouteIdsToPlanOn(command);
		var futures = new ArrayList<Future<List<ServiceVisit>>>();
		// One task is submitted per route id, and the futures keep the id order, so the combined
		// list groups visits route by route in that order.
		routeIds.forEach(id -> futures.add(executorService.submit(() -> {
			var drh = dayRouteHeaderService.<DayRouteHeader>getResource(id.getId());
			return fetchPersonalVisits(command, drh);
		})));
		var visitsByRoute = new ArrayList<ServiceVisit>();
		for (var future : futures) {
			try {
				// This blocks until the route's task ends, and a failure on one route is logged
				// and skipped, so the other routes' visits are still returned.
				visitsByRoute.addAll(future.get());
			}
			catch (InterruptedException e) {
				// The interrupt status is restored, and the loop goes on to read the remaining
				// futures.
				Thread.currentThread().interrupt();
				log.log(Level.SEVERE, "Interrupted fetching personal visits", e);
			} catch (ExecutionException e) {
				log.log(Level.SEVERE, "Error fetching personal visits", e);
			}
		}
		return visitsByRoute;
	}

	private List<ServiceVisit> fetchPersonalVisits(Command command, DayRouteHeader drh) {
		List<ServiceVisit> personalVisits;
		// Visits are fetched only when the provider built from this command plans on the route and
		// an employee is assigned to it, and otherwise the route adds nothing.
		if (getRouteWhenProvider(command).planOnDayRoute(drh.getDayRouteHeaderId()) && drh.getAssignedEmployee() != null) {
			PersonalCalendar personalCalendar = getPersonalCalendar();
			if (personalCalendar != null) {
				// Both date bounds are the route's date, so only that day is queried, and each
				// visit is rebuilt against the route's id while keeping its own time.
				personalVisits = personalCalendar.<Employee>getResourcesBySource(Employee.class, drh.getAssignedEmployeeId(),
						drh.getDate(), drh.getDate())
						.stream()
						.map(visit -> ServiceVisitFactory.createServiceVisit(visit, drh.getRouteId(), visit.when()))
						.toList();
			} else {
				personalVisits = List.of();
			}
		} else {
			personalVisits = List.of();
		}
		return personalVisits;
	}
}

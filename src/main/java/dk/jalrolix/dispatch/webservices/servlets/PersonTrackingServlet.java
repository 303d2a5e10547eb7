/*
 * Keeps an in-memory, versioned tracking state per employee and serves it through JSON resource
 * handlers. A state is either reported (updateEmployeePosition, PUT and POST) or estimated by
 * refreshTrackingState from today's service visits at customer geolocations. Estimates are
 * recomputed when stale, or forcibly when route calendar or day-route events touch today. Every
 * stored state takes a number from nextVersion, so clients passing "since" get only states changed
 * after that number. The employee id set is loaded lazily from EmployeeService and afterwards kept
 * current by employeeHandler.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.employeestate.EmployeeState;
import dk.jalrolix.dispatch.employeestate.EmployeeStateService;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;
import dk.jalrolix.dispatch.webservices.utils.LocationSerializer;
import dk.jalrolix.dispatch.webservices.utils.TrackingUtil;
import dk.jalrolix.dispatch.webservices.utils.VersionUtil;
import dk.jalrolix.sensing.measurement.MeasurementService;
import dk.jalrolix.track.position.Position;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.json.JSONTypeWrapper;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.Parameter;
import dk.au.perpos.core.webservice.ParameterMap;
import dk.au.perpos.core.webservice.Parameters;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;
import dk.au.perpos.core.webservice.ServletUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonTrackingServlet implements EmployeeStateService {

	private final Logger log = Logger.getLogger(getClass().getName());
	
	/**
	 * Stays null until getEmployees first runs, which fills it with every id from employeeService.
	 */
	private Set<String> employees = null;
	
	private Set<String> getEmployees() {
		if (employees == null) {
			employees = new TreeSet<String>();
			for (Employee e : employeeService.getResources()) {
				employees.add(e.getId());
			}
		}
		return employees;
	}
	/**
	 * At most one state per employee id; entries with version -1 are placeholders meaning no
	 * position could be estimated.
	 */
	private Map<String, EmployeeState> trackingStates = new ConcurrentHashMap<String, EmployeeState>();
	/**
	 * Starts at the construction time in milliseconds and only grows, so every version handed out
	 * by this instance is unique and larger than earlier ones.
	 */
	private long currentVersion = (new Date()).getTime();

	/**
	 * Synchronized so two concurrent callers never receive the same version.
	 */
	private synchronized long nextVersion() {
		return ++currentVersion;
	}

	private CustomerService customerService;
	private EmployeeService employeeService;
	private DayRouteService dayRouteService;
	private RouteCalendar routeCalendar;

	// EmployeeService event handler
	private EventHandler<VersionUpdateEvent<Employee>> employeeHandler = new EventHandler<VersionUpdateEvent<Employee>>() {

		@Override
		public void handle(Object source, VersionUpdateEvent<Employee> e) {
			// Events before the first load are ignored, because the later full load from
			// employeeService will include the change anyway.
			if (employees == null)
				return;
			Employee p = (Employee) e.getValue().getResource();
			// Updated employees leave the set alone since only ids are kept.
			switch (e.getValue().getVersion().getState()) {
			case Created:
				employees.add(p.getId());
				break;
			case Deleted:
				employees.remove(p.getId());
				break;
			default:
				break;
			}
		}
	};

	// DayRouteService event handler
	private EventHandler<VersionUpdateEvent<DayRouteHeader>> dayRouteHandler = new EventHandler<VersionUpdateEvent<DayRouteHeader>>() {

		@Override
		public void handle(Object source, VersionUpdateEvent<DayRouteHeader> e) {
			DayRouteHeader r = (DayRouteHeader) e.getValue().getResource();
			String emp = r.getAssignedEmployeeId();
			// Only today's day routes with an assigned employee matter; force=true replaces the
			// cached state even if it has not expired.
			if (emp != null)
				if (r.getDate().equals(LocalDate.now()))
					refreshTrackingState(emp, true);
		}
	};

	// RouteCalendar event handler
	private EventHandler<VersionUpdateEvent<ServiceVisit>> visitHandler = new EventHandler<VersionUpdateEvent<ServiceVisit>>() {

		@Override
		public void handle(Object source, VersionUpdateEvent<ServiceVisit> e) {
			ServiceVisit visit = e.getValue().getResource();
			// Tentative visits never affect tracking.
			if (visit.isTentative())
				return;
			if (visit.getDate().equals(LocalDate.now())) {
				// The employee is found through the day route header for the visit's route and
				// date.
				String emp = dayRouteService.getDayRouteHeader(visit.getRouteId(),
						visit.when().getLocalDate()).getAssignedEmployeeId();
				if (emp != null)
					refreshTrackingState(emp, true);
			}
		}
	};
	private MeasurementService measurementService;

	public PersonTrackingServlet(GeoLocationService geoService, CustomerService customerService,
			EmployeeService employeeService,
			RouteCalendar routeCalendar, RouteService routeService,
			DayRouteService dayRouteService,
			MeasurementService measurementService) {
		this.employeeService = employeeService;
		this.customerService = customerService;
		this.dayRouteService = dayRouteService;
		this.routeCalendar = routeCalendar;
		this.measurementService = measurementService;
		// After registration, changes to visits, day routes and employees reach the handlers
		// above.
		routeCalendar.resourceUpdated().addSideEffectHandler(visitHandler);
		dayRouteService.resourceUpdated().addSideEffectHandler(dayRouteHandler);
		employeeService.resourceUpdated().addSideEffectHandler(employeeHandler);
	}

	@Override
	public List<EmployeeState> getEmployeePositions() {
		// A snapshot copy, which unlike ListPersons also contains version -1 placeholders.
		return new ArrayList<EmployeeState>(trackingStates.values());
	}

	@Override
	public void updateEmployeePosition(String employeeId, Position p, Date timestamp) {
		// Positions for unknown employee ids are dropped without error.
		Employee e = employeeService.getResource(employeeId);
		if (e != null)
			{
			
			// Measured and Absolute, so refreshTrackingState keeps this state for two minutes past
			// its timeout before estimating again.
			EmployeeState s = new EmployeeState(e.getId(), EmployeeFactory.getNameWithLogin(e), p, 
					timestamp.getTime(),
					EmployeeState.Quality.Measured,
					EmployeeState.Type.Absolute, nextVersion());
			trackingStates.put(s.getId(), s);
		}
	}
	
	public ResourceHandler[] getHandlers() {
		return new ResourceHandler[] { new ListPersons(), new HandlePerson(),new HandlePersonPosition()
		};
	}

	@Operations(operations = { ResourceHandler.Operation.Get })
	class ListPersons extends ResourceHandler {

		@Override
		public String getResourceURI() {
			return "persons";
		}

		@Override
		@Description("Get the list of tracking states")
		@Parameters(parameters = { @Parameter(name = "since", description = "OPTIONAL: version id") })
		public JSONObject doGet(final HttpServletRequest request, final String resources[]) throws ResourceException,
				JSONException {
			// get parameters:
			final Map<String, String> prop = ParameterMap.getParameterMap(request);
			final JSONArray prs = new JSONArray();
			final Long version = VersionUtil.getLongVersion(prop);
			// add states:
			for (EmployeeState s : getTrackingStates(getEmployees(), version)) {
				// Placeholders (version -1) are never sent to clients.
				if (s.getVersion()!=-1) prs.put(TrackingUtil.getTrackingStateAsJSON(s));
			}
			// add properties:
			final JSONObject r = new JSONObject();
			r.put("trackingstates", prs);
			return JSONTypeWrapper.fold(r, "dispatch#trackingstates");
		}
	}

	private List<EmployeeState> getTrackingStates(Collection<String> employees, long sinceVersion) {
		List<EmployeeState> l = new LinkedList<EmployeeState>();
		for (String p : employees) {
			// Each stale or missing employee triggers a calendar lookup here, so listing can
			// recompute many states.
			EmployeeState s = refreshTrackingState(p, false);
			// Example: with since=100, a state of version 101 is returned and one of version 100
			// is not.
			if (s != null && s.getVersion() > sinceVersion) 
				l.add(s);
		}
		return l;
	}

	private EmployeeState getTrackingState(String person) {
		refreshTrackingState(person, false);
		return trackingStates.get(person);
	}

	/*
	 * if existing and recent, then return current state; otherwise recompute
	 * and update state
	 */
	private EmployeeState refreshTrackingState(String person, boolean force) {
		EmployeeState s = trackingStates.get(person);
		// get cache timeout:
		Date now = new Date();
		// Absolute states get a two-minute grace (120000 ms) beyond their timeout; estimated
		// states and placeholders expire exactly at their timeout. Example: timeout T on an
		// absolute state is recomputed once now passes T + 120000.
		long timeout = s != null && s.getType() == EmployeeState.Type.Absolute ? 1000 * 60
				* 2 : 0;
		// update if relevant:
		if (force || s == null
				|| s.getTimeoutOfMeasurement() < now.getTime() - timeout) {
			trackingStates.remove(person);
			ServiceVisit previous = null;
			ServiceVisit current = null;
			ServiceVisit next = null;
			// Minutes since midnight of now, compared against each visit's from/to minutes.
			int minutes = WhenDate.minutesOnThisDay(now);
			for (ServiceVisit v : routeCalendar.getResourcesBySource(Employee.class,
					person, TimeUtility.asLocalDate(now), TimeUtility.asLocalDate(now), TentativeFilter.exclude)) {
				// Deleted visits, visits of missing customers and customers without a known
				// geolocation cannot give a position, so they are skipped.
				if (v.isDeleted())
					continue;
				Customer c = customerService.getResource(v.getCustomerId());
				if (c == null)
					continue;
				if (c.getGeoLocation() instanceof UnknownGeoLocation)
					continue;
				// A visit starting after now but before When.afterMidnight(minutes) becomes next
				// and ends the loop, so visits after it are never examined; current and previous
				// keep the last match seen before that.
				if (minutes < v.when().getFrom()
						&& v.when().getFrom() < When.afterMidnight(minutes)) {
					next = v;
					break;
				} else if (v.when().contains(minutes))
					current = v;
				else if (minutes - When.MIDNIGHT < v.when().getTo()
						&& v.when().getTo() <= minutes)
					previous = v;
			}
			Employee e = employeeService.getResource(person);
			String name = EmployeeFactory.getNameWithLogin(e);
			long timestamp = now.getTime();
			EmployeeState.Quality q = EmployeeState.Quality.Estimated;
			// Priority is current, then next, then previous; current and previous use the visit's
			// end time as timeout, next uses its start time, and all are Estimated.
			if (current != null) {
				Customer c = customerService.getResource(current
						.getCustomerId());
				GeoLocation l = c.getGeoLocation();
				WhenDate when = current.when();
				timestamp = when.getEndTime().getTime();
				s = new EmployeeState(person, name, l, when, timestamp, q,
						EmployeeState.Type.CurrentVisit, nextVersion());
				trackingStates.put(person, s);
				return s;
			} else if (next != null) {
				Customer c = customerService.getResource(next.getCustomerId());
				GeoLocation l = c.getGeoLocation();
				WhenDate when = next.when();
				timestamp = when.getStartTime().getTime();
				s = new EmployeeState(person, name, l, when, timestamp, q,
						EmployeeState.Type.NextVisit, nextVersion());
				trackingStates.put(person, s);
				return s;
			} else if (previous != null) {
				Customer c = customerService.getResource(previous
						.getCustomerId());
				GeoLocation l = c.getGeoLocation();
				WhenDate when = previous.when();
				timestamp = when.getEndTime().getTime();
				s = new EmployeeState(person, name, l, when, timestamp, q,
						EmployeeState.Type.LastVisit, nextVersion());
				trackingStates.put(person, s);
				return s;
			} else {
				// No usable visit yields a placeholder with version -1 and a timeout two hours
				// ahead (7200000 ms); its null type gives no grace, so estimation is retried after
				// two hours unless an event forces it sooner.
				s = new EmployeeState(null, null, null, timestamp + 1000*60*60*2, null, null, -1);
				trackingStates.put(person, s);
			}
		}
		return s;
	}

	@Operations(operations = { ResourceHandler.Operation.Get, ResourceHandler.Operation.Put })
	class HandleRouteGroup extends ResourceHandler {

		@Override
		public String getResourceURI() {
			// The captured group becomes resources[0].
			return "groups/([^/]+)";
		}

		@SuppressWarnings("unused")
		@Override
		@Description("Get the tracking states of employees relevant to a route group")
		@Parameters(parameters = { @Parameter(name = "since", description = "OPTIONAL: version id") })
		public JSONObject doGet(final HttpServletRequest request, final String resources[]) throws ResourceException,
				JSONException {
			// get parameters:
			final Map<String, String> prop = ParameterMap.getParameterMap(request);
			final JSONArray prs = new JSONArray();
			final Long version = VersionUtil.getLongVersion(prop);
			// add states:
			for (EmployeeState s : getTrackingStates(getEmployees(), version)) {
					// Unlike ListPersons, version -1 placeholders are not filtered out here.
					prs.put(TrackingUtil.getTrackingStateAsJSON(s));
			}
			// add properties:
			final JSONObject r = new JSONObject();
			r.put("trackingstates", prs);
			return JSONTypeWrapper.fold(r, "dispatch#trackingstates");
		}
	}

	/**
	 * Builds the error text carried by BAD_REQUEST responses.
	 */
	private String msg(String id, Exception ex) {
		return "type=EmployeeState, id=" + id + ", message=" + ex.getMessage();
	}

	@Operations(operations = { ResourceHandler.Operation.Get, ResourceHandler.Operation.Put })
	class HandlePerson extends ResourceHandler {

		@Override
		public String getResourceURI() {
			return "persons/([^/]+)";
		}

		@SuppressWarnings("unused")
		@Override
		@Description("Get the tracking state of a person")
		public JSONObject doGet(final HttpServletRequest request, final String resources[]) throws ResourceException,
				JSONException {
			// The segment captured by persons/([^/]+).
			String person = resources[0];
			// get the tracking state:
			EmployeeState s = getTrackingState(person);
			// A missing state and a placeholder both answer NOT_FOUND.
			if (s!=null && s.getVersion()!=-1) {
				return TrackingUtil.getTrackingStateAsJSON(s);
			}
			else 
				throw new ResourceException(ResourceException.Reason.NOT_FOUND, "tracking state not found for: '" + person + "'" );
		}

		@Override
		@Description("Update the tracking state of a person")
		public JSONObject doPut(final HttpServletRequest request, final String resources[]) throws ResourceException,
				JSONException {
			String person = resources[0];
			JSONObject json = ServletUtil.getJsonFromRequestString(request);
			try {
				EmployeeState s = TrackingUtil.getTrackingStateFromJSON(json);
				// Any version sent by the client is discarded and a fresh one assigned, so the
				// update is visible to "since" queries.
				s = new EmployeeState(s.getId(), s.getName(), s.getPosition(), s.getTimeoutOfMeasurement(), s.getQuality(), s.getType(), nextVersion());
				// The stored key is the id inside the JSON body; the path segment is used only in
				// the error message.
				trackingStates.put(s.getId(), s);
				return TrackingUtil.getTrackingStateAsJSON(s);
			} catch (final ParseException e) {
				// Parse failures are logged and turned into BAD_REQUEST.
				log.log(Level.SEVERE, e.getMessage(), e);
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg(person, e));
			}
		}
	}

	@Operations(operations = { ResourceHandler.Operation.Post })
	class HandlePersonPosition extends ResourceHandler {

		@Override
		public String getResourceURI() {
			return "person";
		}

		@Override
		@Description("Update the tracking state of a person")
		public JSONObject doPost(final HttpServletRequest request, final String resources[]) throws ResourceException,
				JSONException {
			JSONObject json = ServletUtil.getJsonFromRequestString(request);
			try {
				EmployeeState s = TrackingUtil.getTrackingStateFromJSON(json);
				s = new EmployeeState(s.getId(), s.getName(), s.getPosition(), s.getTimeoutOfMeasurement(), s.getQuality(), s.getType(), nextVersion());
				trackingStates.put(s.getId(), s);
				JSONObject encoding = LocationSerializer.getPositionAsJSON(s.getPosition());
				// The position is also recorded as a measurement keyed by the id plus "#gps",
				// timestamped with the state's timeout and typed by the JSON kind of its encoding.
				measurementService.addMeasurement(s.getId() + "#gps", s.getTimeoutOfMeasurement(), "", JSONTypeWrapper.getKind(encoding), encoding.toString(), new TreeMap<>());
				return TrackingUtil.getTrackingStateAsJSON(s);
			} catch (final ParseException e) {
				log.log(Level.SEVERE, e.getMessage(), e);
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, msg("?", e));
			}
		}
	}
}

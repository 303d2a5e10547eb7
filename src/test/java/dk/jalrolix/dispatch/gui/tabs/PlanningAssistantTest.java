/*
 * Starts one test server "assist" for the whole class, logs in as admin, and stores planning
 * profile p1, operation "op" linked to p1, route r1, customer c1 with a preferred gender, an
 * agreement and three visits of r1 for tomorrow, then requests a replan of r1 as a command kept in
 * static fields. suggestion() drives the command proxy's polls and reads the suggestion of p1
 * every 500 ms for up to 30 s, while awaitEndOnServer polls the server's own JSON of a command
 * through onServer. Since a new planning job of the same editor cancels a running one, tests that
 * request another command first wait for the class's replan to end. The GUI test adds routes r2
 * and r3 with employees e1 and e2, sets e1's gender through a real EmployeeDialog, requests a
 * two-route replan and applies its suggestion. restore() resets the server and thread state
 * afterwards.
 */
package dk.jalrolix.dispatch.gui.tabs;

import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
import static dk.jalrolix.dispatch.gui.Components.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.Pair;
import dk.au.perpos.core.userauthentication.User;
import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.admin.Gender;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.command.web.CommandJSONUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.attributes.EmployeeAttributeFactory;
import dk.jalrolix.dispatch.gui.actions.decisionsupport.ApplyPlanningSuggestionAction;
import dk.jalrolix.dispatch.gui.attributes.AttributeCombobox;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitDayController;
import dk.jalrolix.dispatch.gui.dialogs.EmployeeDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.module.ModuleUtil;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.PlanningOperationUtil;
import dk.jalrolix.dispatch.planning.PlanningProfileService;
import dk.jalrolix.dispatch.planning.PlanningProfileUtil;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.PlanningSuggestionServiceByCommand;
import dk.jalrolix.dispatch.planning.StraightLineTransport;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFactory;
import dk.jalrolix.dispatch.smartboard.webclient.ActivityLogServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.CommandServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.CustomerServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.EmployeeServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.GeoLocationServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.PropertyServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.RouteServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.TranslatorProxy;
import dk.jalrolix.dispatch.smartboard.webclient.authentication.UserAuthenticationServiceProxy;
import dk.jalrolix.dispatch.time.DayGroup;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.DefaultVersionModifierFactory;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.webservices.utils.ActivityLogJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.EmployeeJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.GeoLocationJSONUtil;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The planning assistant through the client's own proxies against a server started here: a replan of
 * route r1 requested as the route header popup requests it, with a profile and an operation saved
 * as the planning admin dialogs save them, brings the server's suggestion to the client; the
 * activity log the server writes for an ended planning command reaches the client with its source type.
 * With the employee's gender picked in the employee dialog of the shipped view, a replan across two
 * routes for a customer with a preferred gender is approved and moves the visit on the server.
 */
class PlanningAssistantTest {

	@TempDir
	static Path home;

	private static TestServer server;
	private static String key;
	private static String host;
	private static Command command;
	private static CommandServiceProxy commands;
	private static VersionModifier vm;
	private static Route r1;
	private static Customer anna;
	private static ServiceAgreement sa;
	/**
	 * Fixed once at class load, so visits, agreements and day route ids all use the same date.
	 */
	private static final LocalDate day = LocalDate.now().plusDays(1);

	@BeforeAll
	static void requestReplan() throws Exception {
		server = new TestServer(home, "assist").start();
		server.login(); // the tenant answers logins and its data API
		host = server.url;
		Pair<User, String> login = new UserAuthenticationServiceProxy(host).loginUser("admin", "admin");
		key = login.getSecond();
		// Every store in this class uses this modifier, and its getNewEditor() is the editor given
		// to the planning requests.
		vm = DefaultVersionModifierFactory.getVersionModifier(Version.getNullVersion(),
				login.getFirst().getExternalSystemId(), false);

		PropertyServiceProxy properties = server.clientProperties(key);
		PlanningProfileService profiles = PlanningProfileUtil.getPlanningProfileService(properties);
		profiles.setResource(PlanningProfileUtil.createPlanningProfile("p1", "Standard", Map.of()), vm);
		PlanningOperationService operations = PlanningOperationUtil.getPlanningOperationService(properties);
		// The operation names p1 as its planning profile, which is why suggestions are later read
		// under id p1.
		operations.setResource(PlanningOperationUtil.createPlanningOperation("op", "replan",
				Map.of(PlanningOperation.PLANNING_PROFILES, "p1", PlanningOperation.PLANNING_DURATION, "5")), vm);

		TestServer.BoardProxies board = server.boardProxies(properties);
		RouteServiceProxy routes = board.routes();
		CustomerServiceProxy customers = board.customers();
		commands = new CommandServiceProxy(host, new CommandJSONUtil());
		// Setting the proxy online lets it reach the server at host.
		commands.setOnline(host, true);
		// The command synchronizer's first poll at the client's start learns the server's current version
		commands.getResources(new Date(Long.MAX_VALUE));

		// Route r1 working 7:00-15:00 with visits at 8:00, 10:00 and 13:00 of an agreement between 8:00 and 10:00
		r1 = RouteFactory.createRoute("r1", null, Map.of(Route.WHEN_PROPERTY_ID,
				HoursJSONConverter.timeEncoding(List.of(new When(7 * 60, 8 * 60))),
				Route.ACTIVE_DAYGROUPS_PROPERTY_ID, DayGroup.encode(DayGroup.getDayGroups())));
		routes.setResource(r1, vm);
		// Anna prefers a woman (a single route replan avoids no one)
		anna = CustomerFactory.createCustomer("c1", "Anna", List.of(StraightLineTransport.location("g1", 56.16, 10.2)),
				Map.of("preferredGender", Gender.Female.name()));
		customers.setResource(anna, vm);
		Hours hours = new Hours();
		for (DayOfWeek d : DayOfWeek.values()) {
			// Every weekday gets start 480 and length 120, so the agreement covers 8:00 to 10:00.
			hours.setHour(d, new When(8 * 60, 120));
		}
		// The agreement starts a week before the planned day, so it is in force on that day.
		sa = ServiceAgreementFactory.createServiceAgreement("sa1", day.minusDays(7), null, anna, "Morning help",
				new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1), hours, 30, 1, List.of(), Map.of(), List.of(),
				Version.getNullVersion());
		board.agreements().setResource(sa, vm);
		RotaCalendar calendar = board.calendars().getDefaultRouteCalendar();
		for (int i = 0; i < 3; i++) {
			// Start hours are 8 + 2i, plus 1 when i is 2: i = 0 gives 8:00, i = 1 gives 10:00, i =
			// 2 gives 13:00, each visit 30 minutes on r1.
			ServiceVisit v = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "v" + i, anna, sa, "r1",
					new WhenDate(day, (8 + i * 2 + (i == 2 ? 1 : 0)) * 60, 30), Map.of(), Version.getNullVersion());
			calendar.setResource(v, vm);
		}

		// As PlanningSuggestionTableToolbar.runOperation requests it for the popup's single route replan
		Set<DayRouteHeaderId> r1OnDay = Set.of(new DayRouteHeaderId("r1", day));
		// r1 on the day is passed as both route sets, with the flag true where the two-route
		// request passes false.
		command = PlanningDayRouteCommand.requestPlanningSuggestions(commands, "op", PlanningOperationMethod.replan, r1OnDay,
				r1OnDay, true, vm, Set.of(), vm.getNewEditor());
	}

	@AfterAll
	static void restore() {
		server.restore();
		System.clearProperty(AuthenticationTokenUtil.getHeaderName());
		TenantExecutors.clearTenantThreadContext();
	}

	@Test
	void replanSuggestionReachesTheAssistant() throws Exception {
		// Only a suggestion carrying calendarVisits counts, so an earlier suggestion without
		// visits is waited past.
		PlanningSuggestion suggestion = suggestion(command, s -> s.getProperty("calendarVisits") != null);

		// Null means no suggestion of p1 arrived within 30 s; the next assertion catches one that
		// arrived without visits.
		assertNotNull(suggestion, "suggestion of profile p1");
		assertNotNull(suggestion.getProperty("calendarVisits"));
	}

	@Test
	void endedCommandsActivityLogHasItsSourceType() throws Exception {
		// A new planning job of the same editor cancels its running one, so the replan ends first
		awaitEndOnServer(command);
		// An external planning of r1 (it ends without the solver), requested as the replan is
		Set<DayRouteHeaderId> r1OnDay = Set.of(new DayRouteHeaderId("r1", day));
		// The external run uses the same operation and day route, and its id is what the activity
		// log is looked up by.
		Command external = PlanningDayRouteCommand.requestPlanningSuggestions(commands, "op", PlanningOperationMethod.external,
				r1OnDay, r1OnDay, true, vm, Set.of(), vm.getNewEditor());
		// The log is read only once the server holds an ended state, since it is written for the
		// ended command.
		awaitEndOnServer(external);
		ActivityLogServiceProxy activity = new ActivityLogServiceProxy(host, new ActivityLogJSONUtil());
		activity.setOnline(host, true);

		// The planning statistics the server logs for the ended command, as the client's visit profile caches receive it
		ActivityLog log = activity.getActivityLogBySourceId(Command.class, external.getId(), LocalDate.now());
		// The log's source type must come back as the Command class, not just any matching entry.
		assertEquals(Command.class, log.getSourceType());
	}

	/** The command's suggestion of profile p1, once it fits (30 s at most). */
	private static PlanningSuggestion suggestion(Command command, Predicate<PlanningSuggestion> fits) throws Exception {
		// The assistant's suggestions follow the command it focuses, updated by the command synchronizer's polls
		PlanningSuggestionServiceByCommand suggestions = new PlanningSuggestionServiceByCommand(commands);
		suggestions.setCommand(commands.getResource(command.getId())); // as the client holds it now
		PlanningSuggestion suggestion = null;
		// At most 60 rounds of 500 ms, 30 s in all, ending early once a suggestion fits; otherwise
		// the last one read, possibly null, is returned for the caller to assert on.
		for (int i = 0; i < 60 && (suggestion == null || !fits.test(suggestion)); i++) {
			Thread.sleep(500);
			// Each poll asks for commands changed since the proxy's current version, the way the
			// synchronizer keeps the focused command up to date.
			commands.getResources(commands.getCurrentVersion().getModified());
			// Suggestions are keyed by profile id, here p1.
			suggestion = suggestions.getResource("p1");
		}
		return suggestion;
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void replanForAPreferredGenderIsApprovedWithTheGenderSetInTheEmployeeDialog() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
		// The class's replan must end first, or the new replan would cancel it.
		awaitEndOnServer(command); // a new planning job of the same editor cancels its running one
		PropertyServiceProxy properties = server.clientProperties(key);
		TestServer.BoardProxies board = server.boardProxies(properties);
		// The employee views as t1 ships them (t1/properties)
		Properties shipped = new Properties();
		// The path is relative to the working directory, so the test must run from the directory
		// holding t1; otherwise opening the file throws.
		try (InputStream in = Files.newInputStream(Path.of("t1/properties/attributesEmployee.prop"))) {
			// The file is in the Properties XML format.
			shipped.loadFromXML(in);
		}
		// Each key is written on its own with a modifier built from the set's current version,
		// read again for every key, so each write builds on the version the previous one left.
		shipped.stringPropertyNames().forEach(k -> properties.setResourceProperty("attributesEmployee", k, shipped.getProperty(k),
				DefaultVersionModifierFactory.getVersionModifier(properties.getResource("attributesEmployee").getVersion(), vm.getNewEditor(), false)));
		// Bente drives r2, Carl r3, where Anna has a visit
		EmployeeServiceProxy employees = new EmployeeServiceProxy(host, new EmployeeJSONUtil(), new GeoLocationServiceProxy(host, new GeoLocationJSONUtil(), properties));
		employees.setOnline(host, true);
		// e1 starts with no gender; e2 is male.
		employees.setResource(EmployeeFactory.createEmployee("e1", "Bente", List.of(), Map.of()), vm);
		employees.setResource(EmployeeFactory.createEmployee("e2", "Carl", List.of(), Map.of("gender", Gender.Male.name())), vm);
		for (String[] r : List.of(new String[] { "r2", "e1" }, new String[] { "r3", "e2" })) {
			// r2 is driven by e1 and r3 by e2, both copying r1's properties, so they share its
			// working hours and day groups.
			board.routes().setResource(RouteFactory.createRoute(r[0], r[1], r1.getProperties()), vm);
		}
		RotaCalendar calendar = board.calendars().getDefaultRouteCalendar();
		// Visit w1 at 8:00 lies on r3, with e2, against c1's preferred gender.
		calendar.setResource(ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "w1", anna, sa, "r3",
				new WhenDate(day, 8 * 60, 30), Map.of(), Version.getNullVersion()), vm);

		// The client's texts and services the employee dialog and the approval use
		TranslatorProxy texts = new TranslatorProxy();
		// Real translations are fetched from the server, so button texts match what GuiConstants
		// returns.
		texts.setOnline(host, true);
		GuiConstants.initializeInstance(texts);
		ReportConstants.initializeInstance(texts);
		// With RETURNS_MOCKS, unstubbed getters return mocks instead of null, so the dialog and
		// the approval can call services the test leaves unset.
		ServiceManager sm = mock(ServiceManager.class, RETURNS_MOCKS);
		when(sm.getFactory(Employee.class)).thenReturn(new EmployeeAttributeFactory(null, mock(ResourceService.class), properties, null, null, null, null));
		when(sm.getResourceService(Employee.class)).thenReturn((ResourceService) employees);
		when(sm.getEmployeeService()).thenReturn(employees);
		when(sm.getPropertyService()).thenReturn(properties);
		when(sm.getModuleService()).thenReturn(ModuleUtil.getModuleService(properties));
		when(sm.getResourceGroupController()).thenReturn(new ResourceGroupController(Set.of(), mock(User.class), true));
		when(sm.getCustomerService()).thenReturn(board.customers());
		when(sm.getServiceAgreementService()).thenReturn(board.agreements());
		when(sm.getRouteCalendar()).thenReturn(calendar);
		// 30000 ms as the client's Swing async timeout.
		when(sm.getSwingAsyncTimeout()).thenReturn(30000L);
		// Every GUI property lookup returns the default it was given.
		when(sm.getGuiProperty(anyString(), anyString())).thenAnswer(i -> i.getArgument(1)); // the client's defaults
		// Each call builds a modifier from the given version with the class's editor.
		when(sm.getVersionModifier(any(Version.class))).thenAnswer(i -> DefaultVersionModifierFactory.getVersionModifier(i.getArgument(0), vm.getNewEditor(), false));

		// Bente's gender picked in the employee dialog, as a double click on her row opens it
		SwingUtilities.invokeLater(() -> new EmployeeDialog(null, sm, employees.getResource("e1")));
		// The dialog is built later on the event thread, so the test waits for its window to
		// appear.
		Window dialog = waitFor(() -> window(w -> w instanceof EmployeeDialog));
		waitFor(() -> find(dialog, AttributeTextField.class, f -> "Bente".equals(f.getText()))); // filled in from the event queue
		// Picking and clicking run on the event thread, and invokeAndWait returns only after the
		// Update click has run.
		SwingUtilities.invokeAndWait(() -> {
			// The gender box is recognised as the attribute combo whose list holds "Female".
			find(dialog, AttributeCombobox.class, b -> ((DefaultComboBoxModel<?>) b.getModel()).getIndexOf(Gender.Female.name()) >= 0)
					.setSelectedItem(Gender.Female.name()); // picked in its list
			// The Update button is found by its translated text.
			find(dialog, JButton.class, b -> GuiConstants.update().equals(b.getText())).doClick();
		});
		// The server keeps properties as a JSON string inside the resource, so it is parsed a
		// second time.
		assertEquals("Female", new JSONObject(onServer("employee", "e1").getString("properties")).getString("gender"));

		// A replan across both routes, as the assistant's play with "change route" requests it
		Set<DayRouteHeaderId> routes = Set.of(new DayRouteHeaderId("r2", day), new DayRouteHeaderId("r3", day));
		// Both routes are passed as both route sets, with the flag false where the single-route
		// requests pass true.
		Command replan = PlanningDayRouteCommand.requestPlanningSuggestions(commands, "op", PlanningOperationMethod.replan, routes,
				routes, false, vm, Set.of(), vm.getNewEditor());
		// Approval needs a complete suggestion, so the wait ends only on isComplete.
		PlanningSuggestion suggestion = suggestion(replan, PlanningSuggestion::isComplete);
		// The board shows r2 empty and r3 with the visit; the assistant's approve, as its button runs it
		DisplayedVisitDayController<?, ?> shown = mock(DisplayedVisitDayController.class);
		// The mocked controller reports w1 as the only visit shown on the board.
		when(shown.getVisits()).thenReturn(List.of(calendar.getResource("w1")));
		when(sm.getVisitControllers()).thenReturn(List.of(shown));
		// The failure message carries the suggestion's cost.
		assertTrue(ApplyPlanningSuggestionAction.isEligible(suggestion, sm), "approvable: " + suggestion.getProperty("cost"));
		ApplyPlanningSuggestionAction.performAction(suggestion, sm);
		// On the server, w1 now lies on r2, the route of the female employee.
		assertEquals("r2", onServer("servicevisit", "w1").getString("route"));
	}

	/** The resource as the server holds it, null while it has none. */
	private static JSONObject onServer(String type, String id) throws Exception {
		// GET of /resources/{type}/ids/{id}, authorised by the login key in the header named by
		// TestServer.KEY.
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host + "/resources/" + type + "/ids/" + id))
				.header(TestServer.KEY, key).build(), HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 gives null; otherwise the body's "data" object is returned.
		return r.statusCode() != 200 ? null : new JSONObject(r.body()).getJSONObject("data");
	}

	/** Waits up to 30 s for the command to end, as the server holds it. */
	private static void awaitEndOnServer(Command command) throws Exception {
		// Up to 60 rounds of 500 ms; if the command never ends, the method returns without failing
		// and the caller carries on.
		for (int i = 0; i < 60 && !CommandState.hasEnded(stateOnServer(command)); i++) {
			Thread.sleep(500);
		}
	}

	private static CommandState stateOnServer(Command command) throws Exception {
		JSONObject c = onServer("command", command.getId());
		if (c == null) {
			return null;
		}
		// A command with no state property yields null, as does a missing command.
		String state = new JSONObject(c.getString("properties")).optString("state", null);
		// valueOf throws IllegalArgumentException for a name outside CommandState.
		return state == null ? null : CommandState.valueOf(state);
	}
}

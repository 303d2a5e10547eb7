package dk.jalrolix.dispatch.gui.tabs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.Pair;
import dk.au.perpos.core.userauthentication.User;
import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.activity.ActivityLog;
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
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFactory;
import dk.jalrolix.dispatch.smartboard.webclient.ActivityLogServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.CommandServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.CustomerServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.PropertyServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.RouteServiceProxy;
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

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The planning assistant through the client's own proxies against a server started here: a replan of
 * route r1 requested as the route header popup requests it, with a profile and an operation saved
 * as the planning admin dialogs save them, brings the server's suggestion to the client; the
 * activity log the server writes for an ended planning command reaches the client with its source type.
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
	private static final LocalDate day = LocalDate.now().plusDays(1);

	@BeforeAll
	static void requestReplan() throws Exception {
		server = new TestServer(home, "assist").start();
		server.login(); // the tenant answers logins and its data API
		host = server.url;
		Pair<User, String> login = new UserAuthenticationServiceProxy(host).loginUser("admin", "admin");
		key = login.getSecond();
		vm = DefaultVersionModifierFactory.getVersionModifier(Version.getNullVersion(),
				login.getFirst().getExternalSystemId(), false);

		PropertyServiceProxy properties = server.clientProperties(key);
		PlanningProfileService profiles = PlanningProfileUtil.getPlanningProfileService(properties);
		profiles.setResource(PlanningProfileUtil.createPlanningProfile("p1", "Standard", Map.of()), vm);
		PlanningOperationService operations = PlanningOperationUtil.getPlanningOperationService(properties);
		operations.setResource(PlanningOperationUtil.createPlanningOperation("op", "replan",
				Map.of(PlanningOperation.PLANNING_PROFILES, "p1", PlanningOperation.PLANNING_DURATION, "5")), vm);

		TestServer.BoardProxies board = server.boardProxies(properties);
		RouteServiceProxy routes = board.routes();
		CustomerServiceProxy customers = board.customers();
		commands = new CommandServiceProxy(host, new CommandJSONUtil());
		commands.setOnline(host, true);
		// The command synchronizer's first poll at the client's start learns the server's current version
		commands.getResources(new Date(Long.MAX_VALUE));

		// Route r1 working 7:00-15:00 with visits at 8:00, 10:00 and 13:00 of an agreement between 8:00 and 10:00
		Route r1 = RouteFactory.createRoute("r1", null, Map.of(Route.WHEN_PROPERTY_ID,
				HoursJSONConverter.timeEncoding(List.of(new When(7 * 60, 8 * 60))),
				Route.ACTIVE_DAYGROUPS_PROPERTY_ID, DayGroup.encode(DayGroup.getDayGroups())));
		routes.setResource(r1, vm);
		Customer anna = CustomerFactory.createCustomer("c1", "Anna", List.of(StraightLineTransport.location("g1", 56.16, 10.2)),
				Map.of());
		customers.setResource(anna, vm);
		Hours hours = new Hours();
		for (DayOfWeek d : DayOfWeek.values()) {
			hours.setHour(d, new When(8 * 60, 120));
		}
		ServiceAgreement sa = ServiceAgreementFactory.createServiceAgreement("sa1", day.minusDays(7), null, anna, "Morning help",
				new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1), hours, 30, 1, List.of(), Map.of(), List.of(),
				Version.getNullVersion());
		board.agreements().setResource(sa, vm);
		RotaCalendar calendar = board.calendars().getDefaultRouteCalendar();
		for (int i = 0; i < 3; i++) {
			ServiceVisit v = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "v" + i, anna, sa, "r1",
					new WhenDate(day, (8 + i * 2 + (i == 2 ? 1 : 0)) * 60, 30), Map.of(), Version.getNullVersion());
			calendar.setResource(v, vm);
		}

		// As PlanningSuggestionTableToolbar.runOperation requests it for the popup's single route replan
		Set<DayRouteHeaderId> r1OnDay = Set.of(new DayRouteHeaderId("r1", day));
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
		// The assistant's suggestions follow the command it focuses, updated by the command synchronizer's polls
		PlanningSuggestionServiceByCommand suggestions = new PlanningSuggestionServiceByCommand(commands);
		suggestions.setCommand(command);
		PlanningSuggestion suggestion = null;
		for (int i = 0; i < 60 && (suggestion == null || suggestion.getProperty("calendarVisits") == null); i++) {
			Thread.sleep(500);
			commands.getResources(commands.getCurrentVersion().getModified());
			suggestion = suggestions.getResource("p1");
		}

		assertNotNull(suggestion, "suggestion of profile p1");
		assertNotNull(suggestion.getProperty("calendarVisits"));
	}

	@Test
	void endedCommandsActivityLogHasItsSourceType() throws Exception {
		// A new planning job of the same editor cancels its running one, so the replan ends first
		awaitEndOnServer(command);
		// An external planning of r1 (it ends without the solver), requested as the replan is
		Set<DayRouteHeaderId> r1OnDay = Set.of(new DayRouteHeaderId("r1", day));
		Command external = PlanningDayRouteCommand.requestPlanningSuggestions(commands, "op", PlanningOperationMethod.external,
				r1OnDay, r1OnDay, true, vm, Set.of(), vm.getNewEditor());
		awaitEndOnServer(external);
		ActivityLogServiceProxy activity = new ActivityLogServiceProxy(host, new ActivityLogJSONUtil());
		activity.setOnline(host, true);

		// The planning statistics the server logs for the ended command, as the client's visit profile caches receive it
		ActivityLog log = activity.getActivityLogBySourceId(Command.class, external.getId(), LocalDate.now());
		assertEquals(Command.class, log.getSourceType());
	}

	/** Waits up to 30 s for the command to end, as the server holds it. */
	private static void awaitEndOnServer(Command command) throws Exception {
		for (int i = 0; i < 60 && !CommandState.hasEnded(stateOnServer(command)); i++) {
			Thread.sleep(500);
		}
	}

	private static CommandState stateOnServer(Command command) throws Exception {
		HttpResponse<String> c = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create(host + "/resources/command/ids/" + command.getId())).header(TestServer.KEY, key).build(),
				HttpResponse.BodyHandlers.ofString());
		if (c.statusCode() != 200) {
			return null;
		}
		String state = new JSONObject(new JSONObject(c.body()).getJSONObject("data").getString("properties")).optString("state", null);
		return state == null ? null : CommandState.valueOf(state);
	}
}

/*
 * Drives the planning board's drag-and-drop and lock actions through the client's real proxies
 * against a server this class starts, and then reads the saved visits back over raw HTTP. The
 * setup runs once: it logs in, builds the proxies, stubs a mocked ServiceManager around them, and
 * stores customer c1, routes r1 and r2, and visits v1 and v2 on the server. Each test works on its
 * own visit, v1 or v2, so the two tests do not depend on each other's order. The screen columns
 * are mocks with a fixed geometry, so a drop rectangle maps to a known route and minute.
 */
package dk.jalrolix.dispatch.gui.dayroute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.Pair;
import dk.au.perpos.core.userauthentication.User;
import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.actions.SetVisitNotToBeMovedAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.Locked;
import dk.jalrolix.dispatch.route.RouteFactory;
import dk.jalrolix.dispatch.smartboard.webclient.CustomerServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.PropertyServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.RotaProxy;
import dk.jalrolix.dispatch.smartboard.webclient.RouteServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.authentication.UserAuthenticationServiceProxy;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.DefaultVersionModifierFactory;
import dk.jalrolix.dispatch.version.Version;

import java.awt.Point;
import java.awt.Rectangle;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The planning board through the client's own proxies against a server started here: a visit of
 * route r1 dragged onto the r2 column and dropped is then held by the server on r2 at the time it
 * was dropped at; a visit locked from its popup is held locked to its time and route.
 */
class PlanningBoardDropTest {

	/**
	 * The server's home directory; because the field is static, the one server started in the
	 * setup lives in it for the whole class.
	 */
	@TempDir
	static Path home;

	private static TestServer server;
	private static String key;
	private static RotaCalendar calendar;
	private static ServiceManager sm;
	/**
	 * The visits are planned for tomorrow, and the column mocks report this same day, so a drop
	 * lands on the date the visits already have.
	 */
	private static final LocalDate day = LocalDate.now().plusDays(1);

	@BeforeAll
	static void startServerAndClient() throws Exception {
		// The second argument names the tenant, and start() returns the server, so this one line
		// both creates and starts it.
		server = new TestServer(home, "board").start();
		server.login(); // the tenant answers logins and its data API
		String host = server.url;
		// The login's second value is the key that onServer sends as a header, and the user's
		// external system id stamps every version modifier below.
		Pair<User, String> login = new UserAuthenticationServiceProxy(host).loginUser("admin", "admin");
		key = login.getSecond();
		String user = login.getFirst().getExternalSystemId();

		// The proxies the board works through, made as SmartboardServiceOSGi makes them
		PropertyServiceProxy properties = server.clientProperties(key);
		TestServer.BoardProxies board = server.boardProxies(properties);
		CustomerServiceProxy customers = board.customers();
		RouteServiceProxy routes = board.routes();
		RotaProxy rota = board.rota();
		calendar = board.calendars().getDefaultRouteCalendar();
		sm = mock(ServiceManager.class);
		when(sm.getRouteCalendar()).thenReturn(calendar);
		when(sm.getRota()).thenReturn(rota);
		when(sm.getPropertyService()).thenReturn(properties);
		when(sm.getSwingAsyncTimeout()).thenReturn(30000L);
		// Both overloads build a real modifier for the logged-in user; the single-argument form
		// passes false for the flag the two-argument form takes from its caller.
		when(sm.getVersionModifier(any(Version.class), anyBoolean())).thenAnswer(
				i -> DefaultVersionModifierFactory.getVersionModifier(i.getArgument(0), user, i.getArgument(1)));
		when(sm.getVersionModifier(any(Version.class))).thenAnswer(
				i -> DefaultVersionModifierFactory.getVersionModifier(i.getArgument(0), user, false));

		Customer anna = CustomerFactory.createCustomer("c1", "Anna", List.of(), Map.of());
		customers.setResource(anna, sm.getVersionModifier(anna.getVersion()));
		// Each route's name property is set to its id, so the columns and the server agree on r1
		// and r2.
		for (String id : List.of("r1", "r2")) {
			Route r = RouteFactory.createRoute(id, null, Map.of(Route.ROUTE_NAME_PROPERTY_ID, id));
			routes.setResource(r, sm.getVersionModifier(r.getVersion()));
		}
		// Both visits start on r1 at minute 480 (08:00) and last 30 minutes on the test day; these
		// are the values the lock test expects to find frozen.
		for (String id : List.of("v1", "v2")) {
			ServiceVisit v = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, id, anna, null, "r1",
					new WhenDate(day, 480, 30), Map.of(), Version.getNullVersion());
			calendar.setResource(v, sm.getVersionModifier(v.getVersion()));
		}
	}

	@AfterAll
	static void restore() {
		// Stops the test server, and clears the authentication header property and the tenant
		// thread context, which are JVM-wide, so later test classes do not inherit this login.
		server.restore();
		System.clearProperty(AuthenticationTokenUtil.getHeaderName());
		TenantExecutors.clearTenantThreadContext();
	}

	/** A day route column on screen: 100 px wide, one pixel a minute from 06:00. */
	private static VisitDisplayComponent column(String route, int x) {
		// A column starts at x on screen, is 100 px wide and 1000 px tall, and counts as showing,
		// so the controller can hit-test a drop against it by screen position.
		VisitDisplayComponent c = mock(VisitDisplayComponent.class);
		when(c.isShowing()).thenReturn(true);
		when(c.getLocationOnScreen()).thenReturn(new Point(x, 0));
		when(c.getWidth()).thenReturn(100);
		when(c.getHeight()).thenReturn(1000);
		when(c.getRoute()).thenReturn(route);
		when(c.getCurrentDayLocal()).thenReturn(day);
		// Maps a y offset to minutes of the day: minute = 360 + y, so y 0 is 06:00 and y 240 is
		// 600, which is 10:00.
		when(c.getTime(anyInt())).thenAnswer(i -> 360 + (int) i.getArgument(0));
		when(c.getWorkMode()).thenReturn(WorkMode.Calendar);
		return c;
	}

	/** The visit as the server holds it. */
	private static JSONObject onServer(String id) throws Exception {
		// Fetches one visit by id with the session key and returns its "data" object, which holds
		// the fields the server saved, such as route, from and date.
		HttpResponse<String> saved = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create(server.url + "/resources/servicevisit/ids/" + id)).header(TestServer.KEY, key).build(),
				HttpResponse.BodyHandlers.ofString());
		return new JSONObject(saved.body()).getJSONObject("data");
	}

	@Test
	void visitDroppedOnAnotherRouteIsSavedThereOnTheServer() throws Exception {
		ServiceVisit visit = calendar.getResource("v1");
		MyVisitActionController controller = new MyVisitActionController(sm);
		VisitDisplayComponent route2 = column("r2", 200);
		controller.addVisitDisplayComponent(column("r1", 0));
		controller.addVisitDisplayComponent(route2);
		List<MovedVisit> inserted = new ArrayList<>();
		controller.addVisitActionListener(new VisitActionListener() {
			public void visitReleased(ServiceVisit v, boolean tentative, boolean isRight) { }
			public void visitSelected(ServiceVisit v) { }
			public void visitDeselected(ServiceVisit v) { }
			public void visitDragged(MovedVisit mv, boolean shift) { inserted.add(mv); }
		});

		// Dragged over the r2 column with its top at 10:00, and dropped there
		Rectangle where = new Rectangle(230, 240, 40, 30);
		// The rectangle's x of 230 falls inside the r2 column, which spans 200 to 300, and its top
		// y of 240 maps to 360 + 240 = 600, which is 10:00; the listener captures the MovedVisit
		// the controller produces for r2.
		controller.visitDragged(new MovedVisit(visit), 30, where, false);
		// The r2 mock cannot compute an insertion itself, so it returns the MovedVisit captured
		// during the drag; visitReleased reads the dropped visit back from these two calls.
		when(route2.getInsertedVisit()).thenReturn(inserted.get(0));
		when(route2.getMovedVisits()).thenAnswer(i -> List.of(inserted.get(0)));
		// Releasing the visit over the same rectangle commits the move through the route calendar
		// proxy to the server.
		controller.visitReleased(visit, where, false, false);

		JSONObject v = onServer("v1");
		assertEquals("r2", v.getString("route"));
		// 600 is the minute traced from the drop's top edge: 06:00 plus 240 px at one pixel a
		// minute.
		assertEquals(600, v.getInt("from"));
		assertEquals(day.toString(), v.getString("date"));
	}

	@Test
	void visitLockedFromItsPopupIsLockedOnTheServer() throws Exception {
		// As the popup's menu item does: one property of the visit set through the calendar proxy
		new SetVisitNotToBeMovedAction(sm).performAction(calendar.getResource("v2"), null, day);

		// The lock is kept as an encoded string in the visit's properties JSON under
		// visitCantBeMoved, and Locked.decode turns it back into its flag, time and route.
		String lock = new JSONObject(onServer("v2").getString("properties")).getString("visitCantBeMoved");
		assertTrue(Locked.decode(lock).isLocked());
		// Held to the time and route it had when locked
		assertEquals(480, Locked.decode(lock).getTime());
		// r1 and minute 480 are where v2 was created, so this confirms the lock froze the visit's
		// current position rather than some other one.
		assertEquals("r1", Locked.decode(lock).getRoute());
	}
}

package dk.jalrolix.dispatch.smartboard.webclient.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dk.au.perpos.core.userauthentication.AuthenticationToken;
import dk.au.perpos.core.userauthentication.AuthenticationTokenSerializer;
import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.Pair;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserSerializer;
import dk.au.perpos.core.userauthentication.impl.DefaultAuthenticationToken;
import dk.au.perpos.core.userauthentication.impl.DefaultUser;

/**
 * The client's login and logout calls against a loopback server that answers as the server's
 * authentication servlet does (/authentication/login and /authentication/logout).
 */
class UserAuthenticationServiceProxyTest {

	private static final String TOKEN = "token-1";

	private HttpServer server;
	private UserAuthenticationServiceProxy proxy;

	@BeforeEach
	void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/t1/authentication/login", ex -> {
			Map<String, String> form = readForm(ex);
			if ("admin".equals(form.get("userid")) && "secret".equals(form.get("password"))) {
				JSONObject result = new JSONObject();
				for (String k : AuthenticationTokenUtil.getHeaderNames()) {
					result.put(k, TOKEN);
				}
				User user = new DefaultUser("admin", "", User.SYSTEM_ADMINISTRATOR_EXTERNAL_ID, User.State.ACTIVE, 0L, User.Role.ADMIN);
				result.put("user", UserSerializer.getUserAsJSON(user));
				answer(ex, 200, result.toString());
			} else {
				answer(ex, 400, "Invalid login");
			}
		});
		server.createContext("/t1/authentication/logout", ex -> {
			// The session ended is the one whose token the header carries.
			String token = ex.getRequestHeaders().getFirst(AuthenticationTokenUtil.getHeaderName());
			if (TOKEN.equals(token)) {
				AuthenticationToken ended = new DefaultAuthenticationToken(TOKEN, "admin", User.State.INACTIVE, 0L);
				answer(ex, 200, AuthenticationTokenSerializer.getAuthenticationTokenAsJSON(ended).toString());
			} else {
				answer(ex, 404, "Not logged in.");
			}
		});
		server.createContext("/t1/authentication/auth/select-rgroups", ex -> {
			// The server re-issues the session's token carrying the chosen resource groups.
			String token = ex.getRequestHeaders().getFirst(AuthenticationTokenUtil.getHeaderName());
			Map<String, String> form = readForm(ex);
			if (TOKEN.equals(token)) {
				JSONObject result = new JSONObject();
				result.put(AuthenticationTokenUtil.getHeaderName(), TOKEN + ":" + form.get("rgroups"));
				User user = new DefaultUser("admin", "", User.SYSTEM_ADMINISTRATOR_EXTERNAL_ID, User.State.ACTIVE, 0L, User.Role.ADMIN);
				result.put("user", UserSerializer.getUserAsJSON(user));
				answer(ex, 200, result.toString());
			} else {
				answer(ex, 404, "Not logged in.");
			}
		});
		server.start();
		proxy = new UserAuthenticationServiceProxy("http://127.0.0.1:" + server.getAddress().getPort() + "/t1");
		proxy.setOnline(null, true);
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
		System.clearProperty(AuthenticationTokenUtil.getHeaderName());
	}

	@Test
	void loginTakesTheRightPasswordAndRefusesAWrongOne() {
		Pair<User, String> login = proxy.loginUser("admin", "secret");
		assertNotNull(login);
		assertEquals("admin", login.getFirst().getId());
		assertEquals(TOKEN, login.getSecond());

		assertNull(proxy.loginUser("admin", "wrong"));
	}

	@Test
	void logoutEndsTheSessionOfTheTokenHeld() {
		System.setProperty(AuthenticationTokenUtil.getHeaderName(), TOKEN);
		AuthenticationToken ended = proxy.logoutUser(TOKEN);
		assertNotNull(ended);
		assertEquals(User.State.INACTIVE, ended.getState());
	}

	@Test
	void selectedResourceGroupsComeBackInAFreshTokenThatIsUsedFromThenOn() {
		System.setProperty(AuthenticationTokenUtil.getHeaderName(), TOKEN);
		assertTrue(proxy.selectRgroups(new TreeSet<>(List.of("g1", "g2"))));
		assertEquals(TOKEN + ":g1,g2", System.getProperty(AuthenticationTokenUtil.getHeaderName()));

		System.setProperty(AuthenticationTokenUtil.getHeaderName(), "unknown");
		assertFalse(proxy.selectRgroups(Set.of("g1")));
		assertEquals("unknown", System.getProperty(AuthenticationTokenUtil.getHeaderName()));
	}

	private static Map<String, String> readForm(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.replaceFirst("^\\?", "").split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void answer(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}

/*
 * Checks NotificationServiceProxy's device lookup for an employee against a local HttpServer. The
 * server answers one context with a JSON device list only when the request carries the expected
 * token in the authentication header, and with 403 otherwise. The proxy is pointed at the server's
 * tenant base URL. It is asked once with no token set and once after the token is put in the
 * system property named after the header. @AfterEach stops the server and clears that property.
 */
package dk.jalrolix.dispatch.notification.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.jalrolix.dispatch.notification.ClientFactory;
import dk.jalrolix.dispatch.notification.ClientRegistration;

/**
 * The private client's device lookup for an employee against a loopback server that answers as the
 * server's /notification/devices/android/{user} does, to logged-in callers only.
 */
class NotificationServiceProxyTest {

	private HttpServer server;

	@AfterEach
	void stop() {
		server.stop(0);
		// The token is cleared so it does not reach other tests in the same JVM.
		System.clearProperty(AuthenticationTokenUtil.getHeaderName());
	}

	@Test
	void devicesOfAnEmployeeAreFetchedWithTheSessionToken() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context path is what the proxy has to request for employee e1 under the base URL
		// /t1.
		server.createContext("/t1/notification/devices/android/e1", ex -> {
			boolean loggedIn = "token-1".equals(ex.getRequestHeaders().getFirst(AuthenticationTokenUtil.getHeaderName()));
			// Logged-in callers get a list of one android registration for e1 in the proxy's own
			// JSON format; everyone else gets 403 with a plain-text body.
			byte[] body = (loggedIn ? ClientRegistrationJSON.getClientsAsJSON(List.of(
					ClientFactory.createClientRegistration("e1", "android", "device-token", new Date(0), null))).toString()
					: "Not logged in.").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(loggedIn ? 200 : 403, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		NotificationServiceProxy proxy = new NotificationServiceProxy();
		// The base URL includes the tenant segment /t1.
		proxy.setOnline("http://127.0.0.1:" + server.getAddress().getPort() + "/t1", true);

		// Without a token the server answers 403, and the proxy must return an empty list rather
		// than throw.
		assertTrue(proxy.getClientRegistrations("e1").isEmpty());

		// The proxy takes the session token from the system property named after the
		// authentication header.
		System.setProperty(AuthenticationTokenUtil.getHeaderName(), "token-1");
		List<ClientRegistration> devices = proxy.getClientRegistrations("e1");
		assertEquals(1, devices.size());
		assertEquals("android", devices.get(0).getDeviceType());
	}
}

/*
 * Starts a loopback HttpServer on a free port that serves only /t1/authentication/logout, points a
 * UserAuthenticationServiceProxy at it and checks that logoutUser returns the ended token. The
 * handler answers 200 with an INACTIVE token as JSON when the header carries TOKEN, and 404
 * otherwise. A fresh server and proxy are made for each test and stopped after it.
 */
package dk.jalrolix.dispatch.smartboard.webclient.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dk.au.perpos.core.userauthentication.AuthenticationToken;
import dk.au.perpos.core.userauthentication.AuthenticationTokenSerializer;
import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.impl.DefaultAuthenticationToken;

/**
 * The client's logout call against a loopback server that answers as the server's authentication
 * servlet does for an opaque session key (/authentication/logout).
 */
class UserAuthenticationServiceProxyTest {

	private static final String TOKEN = "token-1";

	private HttpServer server;
	private UserAuthenticationServiceProxy proxy;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 lets the system pick a free port, read back below for the proxy's URL; backlog 0
		// takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
		server.start();
		// The base ends in /t1, so the proxy's logout request lands on the context above.
		proxy = new UserAuthenticationServiceProxy("http://127.0.0.1:" + server.getAddress().getPort() + "/t1");
		proxy.setOnline(null, true);
	}

	@AfterEach
	void stopServer() {
		// Stops at once, and clears the header property the test set so later tests do not send
		// it.
		server.stop(0);
		System.clearProperty(AuthenticationTokenUtil.getHeaderName());
	}

	@Test
	void logoutEndsTheSessionOfTheTokenHeld() {
		// The token goes both into the header property and in as the argument, while the server
		// above looks only at the header.
		System.setProperty(AuthenticationTokenUtil.getHeaderName(), TOKEN);
		AuthenticationToken ended = proxy.logoutUser(TOKEN);
		assertNotNull(ended);
		assertEquals(User.State.INACTIVE, ended.getState());
	}

	private static void answer(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The length given is the byte count of the UTF-8 body, not its character count, as
		// sendResponseHeaders needs.
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}

/*
 * Runs a short-lived HTTP server on the loopback interface to catch the browser redirect that
 * carries an authorization code. getRedirectUri starts the server on a free port and returns its
 * address, the handler records the state, code or error from each request and answers with a
 * landing page, and waitForCode blocks on a semaphore until a code arrives, an error is recorded
 * or close shuts the server down. Each handled request and each close call releases one semaphore
 * permit, which is what wakes the waiting caller so it can check the shared fields again.
 */
package dk.au.perpos.core.userauthentication.openidconnect;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LocalHttpServerCodeReceiver is an implementation of {@link AuthorizationCodeReceiver}
 * that listens to the response from the authorization server on a local HTTP
 * server.
 *
 */
public final class LocalHttpServerCodeReceiver implements AuthorizationCodeReceiver {

    private static final Logger logger = LoggerFactory.getLogger(LocalHttpServerCodeReceiver.class);
    private final byte[] successLandingPage;
    private final byte[] failureLandingPage;
    private final String expectedState;
    /**
     * Starts with zero permits so waitForCode blocks until a request is handled or close is
     * called.
     */
    private final Semaphore semaphore = new Semaphore(0);
    private HttpServer server;
    private String error;
    private String state;
    private String code;

    public LocalHttpServerCodeReceiver(String state) {
        this(state, null, null);
    }

    public LocalHttpServerCodeReceiver(String state, byte[] successLandingPage, byte[] failureLandingPage) {
        this.expectedState = state;
        // Null landing pages become empty arrays so the handler can always send their length as
        // the response size.
        this.successLandingPage = successLandingPage == null ? new byte[0] : successLandingPage;
        this.failureLandingPage = failureLandingPage == null ? new byte[0] : failureLandingPage;
    }

    @Override
    public void close() {
        HttpServer tmpServer = server;
        // Clearing the field before releasing the permit lets a thread woken in waitForCode see
        // server as null and leave its loop.
        server = null;

        // Shutdown the server and remove it.
        semaphore.release();
        if (tmpServer != null) {
            tmpServer.stop(0);
        }
    }

    @Override
    public String getRedirectUri() throws IOException {
        if (this.server == null) {
            // Port 0 lets the system pick a free port, and binding to the loopback address keeps
            // the server off external interfaces.
            this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            this.server.createContext("/", new CodeCallbackHandler());
            this.server.setExecutor(null);
            this.server.start();
        }
        return "http://localhost:" + this.server.getAddress().getPort();
    }

    @Override
    public String waitForCode() throws IOException {
        // Starting the server here means a caller may wait without first asking for the redirect
        // URI.
        if (server == null) {
            getRedirectUri();
        }
        // Each permit wakes this loop once; a favicon or 404 request also releases a permit, so
        // the loop checks again and keeps waiting until a code is set or the server is gone.
        while (code == null && server != null) {
            semaphore.acquireUninterruptibly();
            if (error != null) {
                throw new IOException("User authorization failed (" + error + ")");
            }
        }
        return code;
    }

    /**
     * Handler for the browser to send the authentication code to.
     *
     */
    private class CodeCallbackHandler implements HttpHandler {

        /**
         * Handle the HTTP request, reads the state, code or error from the
         * query and responds with the matching landing page.
         *
         * @param exchange the HTTP exchange containing the request and response
         */
        @Override
        public void handle(HttpExchange exchange) {
            try {
                URI uri = exchange.getRequestURI();
                if (uri != null && !uri.getPath().contains("favicon")) {
                    // A query such as "code=xyz&state=s1" splits into "code=xyz" and "state=s1".
                    String[] query = exchange.getRequestURI().getQuery().split("&");
                    Arrays.stream(query)
                            .filter(it -> it.startsWith("state="))
                            .findAny()
                            .map(it -> it.split("=", 2)[1])
                            .ifPresent(it -> state = it);
                    Arrays.stream(query)
                            .filter(it -> it.startsWith("code="))
                            .findAny()
                            .map(it -> it.split("=")[1])
                            .ifPresent(it -> code = it);
                    Arrays.stream(query)
                            .filter(it -> it.startsWith("error="))
                            .findAny()
                            .map(it -> it.split("=")[1])
                            .ifPresent(it -> error = it);
                    // An error from the authorization server takes precedence, and the state check
                    // runs only when an expected state was given.
                    if (error == null && expectedState != null && !expectedState.equals(state)) {
                        error = "State does not match authentication request";
                        logger.error("{} expectedState={} actualState={}", error, expectedState, state);
                    }
                    if (error == null && code != null) {
                        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, successLandingPage.length);
                        OutputStream os = exchange.getResponseBody();
                        os.write(successLandingPage);
                        os.flush();
                        os.close();
                    } else {
                        // The failure page is also sent with status 200, so the outcome shows only
                        // through the page content and the recorded error.
                        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, failureLandingPage.length);
                        OutputStream os = exchange.getResponseBody();
                        os.write(failureLandingPage);
                        os.flush();
                        os.close();
                    }
                } else {
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, 0);
                }
                exchange.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Releasing in finally wakes waitForCode even when reading the request or writing
                // the response throws.
                semaphore.release();
            }
        }
    }
}

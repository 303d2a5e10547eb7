/*
 * Serves a fixed set of one-time responses over HTTP on a free local port and lets a caller wait
 * until all of them are fetched. setContent must be called before requests arrive; getReportUri
 * starts the server on its first call and returns the base URL. Each request path is answered once
 * and then dropped; when nothing is left, the server releases the semaphore and closes itself, and
 * waitForRequest returns true to a waiting caller. close also releases the semaphore, so an early
 * close wakes the waiter too.
 */
package dk.jalrolix.dispatch.gui.utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class LocalHttpServer implements AutoCloseable {
    /**
     * Starts with no permits, so waitForRequest blocks until a release from the handler or from
     * close.
     */
    private final Semaphore semaphore = new Semaphore(0);

    private HttpServer server;
    private Map<String,String> contentMap;
    private String baseUrl;

    public void setContent(Map<String,String> content) throws IOException {
        // Copied into a private map because the handler removes entries as they are served.
        this.contentMap = new HashMap<>(content);
    }

    @Override
    public void close() {
        final HttpServer tmpServer = server;
        server = null;
        baseUrl = null;

        // Released before stopping, so a thread in waitForRequest is woken even when close is
        // called from outside.
        semaphore.release();

        if (tmpServer != null) {
            tmpServer.stop(0);
        }
    }

    public String getReportUri() throws IOException {
        if (server == null) {
            // Port 0 makes the system pick a free port, read back below to build the base URL.
            server = HttpServer.create(new InetSocketAddress(0), 0);
            server.createContext("/", new CodeCallbackHandler());
            // A null executor makes the server use its default executor.
            server.setExecutor(null);
            server.start();
            baseUrl = "http://localhost:"+server.getAddress().getPort();
        }
        return baseUrl;
    }

    private class CodeCallbackHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) {
            try {
                URI uri = exchange.getRequestURI();
                String path = uri.getPath();

                // remove makes each path answerable only once; an unknown or already served path
                // gets no response headers before the exchange is closed.
                String c = contentMap.remove(path);
                if (c != null) {
                    // The length is the byte count in the default charset, matching the bytes
                    // written below.
                    exchange.sendResponseHeaders(200, c.getBytes().length);
                    OutputStream os = exchange.getResponseBody();
                    os.write(c.getBytes());
                    os.flush();
                    os.close();
                }

                exchange.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (contentMap.isEmpty()) {
                    semaphore.release();
                    LocalHttpServer.this.close();
                }
            }
        }
    }

    /**
     * Returns false on timeout or interrupt, true once a permit is released.
     */
    public boolean waitForRequest(int waitInSeconds){
        try {
            return semaphore.tryAcquire(waitInSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }
}

/*
 * Stand-in helper: the small HTTP plumbing shared by the stand-ins in stubs/ (routing, geocoding,
 * e-conomic, map tiles, OIDC). Not part of any real outside service. Listens on 127.0.0.1 only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubHttp {

    private StubHttp() {
    }

    /**
     * An HTTP server on 127.0.0.1:port (0 = a free port). With a PKCS12 key store (settings
     * keystore and keystorePassword) it serves HTTPS instead, e.g. to stand in for a fixed https://
     * host name mapped to 127.0.0.1 by -Djdk.net.hosts.file.
     */
    public static HttpServer create(int port, Properties settings) throws IOException {
        String keyStore = settings.getProperty("keystore");
        String keyStorePassword = settings.getProperty("keystorePassword", "changeit");
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (keyStore == null || keyStore.isEmpty()) {
            server = HttpServer.create(address, 0);
        } else {
            try (InputStream in = new FileInputStream(keyStore)) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(in, keyStorePassword.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, keyStorePassword.toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(address, 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server = https;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Cannot use key store " + keyStore, e);
            }
        }
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    /** A server made by create that hands every request to the handler, started. */
    public static HttpServer serve(int port, Properties settings, HttpHandler handler) throws IOException {
        HttpServer server = create(port, settings);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Settings: a properties file (optional), overridden by -D system properties of the same name. */
    public static Properties settings(String file) throws IOException {
        Properties p = new Properties();
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("stub.")) {
                p.setProperty(key.substring(5), System.getProperty(key));
            }
        }
        return p;
    }

    /** Query or form parameters; a repeated name keeps every value in order. */
    public static Map<String, List<String>> params(String query) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return map;
    }

    public static Map<String, List<String>> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    public static String first(Map<String, List<String>> params, String name) {
        List<String> v = params.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    public static void json(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Great-circle distance in metres (haversine on a sphere of radius 6 371 008.8 m). */
    public static double greatCircle(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}

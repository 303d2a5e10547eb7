/*
 * Stand-in for the geocoding services DAWA ("Datavask af adresser" + address lookup, Dataforsyningen)
 * and Google Geocoding. NOT the real services: it looks addresses up in a small address table
 * (stubs/addresses.csv: id;address;latitude;longitude;height). Listens on 127.0.0.1 only.
 *
 * Start: java -cp <classpath> stubs.geocoding.GeocodingStub [stubs/geocoding.properties]
 * Answers:
 *   DAWA:   GET /datavask/adresser?betegnelse=...  -> {kategori, resultater[].aktueladresse{id, href}}
 *           GET /adresser/{id}                     -> {id, status, adressebetegnelse, adgangsadresse.adgangspunkt{koordinater, højde}}
 *   Google: GET /maps/api/geocode/json?address=... -> {status OK|ZERO_RESULTS, results[]{formatted_address, geometry.location}}
 * Match: A = the same words as a table address; B = all words of one side found in the other;
 * C = its street and house number found; else no result.
 */
package stubs.geocoding;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.StubHttp;

/**
 * The address table is loaded once in the constructor. Every request then goes through match,
 * which gives each table address a category from word-set comparisons and keeps the lowest letter;
 * on a tie, the earlier table row wins.
 */
public class GeocodingStub {

    record Address(String id, String text, double lat, double lon, double height) {
        Set<String> words() {
            return GeocodingStub.words(text);
        }

        Set<String> street() {
            return GeocodingStub.words(text.split(",")[0]);
        }
    }

    record Match(Address address, String category) {
    }

    private final List<Address> table = new ArrayList<>();
    private final Properties settings;

    public GeocodingStub(Properties settings) throws IOException {
        this.settings = settings;
        for (String line : Files.readAllLines(Path.of(settings.getProperty("addresses", "stubs/addresses.csv")), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(";");
            table.add(new Address(f[0].trim(), f[1].trim(), Double.parseDouble(f[2].trim()), Double.parseDouble(f[3].trim()),
                    f.length > 4 ? Double.parseDouble(f[4].trim()) : Double.NaN));
        }
    }

    public static void main(String[] args) throws IOException {
        Properties p = StubHttp.settings(args.length > 0 ? args[0] : null);
        HttpServer server = new GeocodingStub(p).start(Integer.parseInt(p.getProperty("port", "5001")));
        System.out.println("Geocoding stand-in on port " + server.getAddress().getPort());
    }

    public HttpServer start(int port) throws IOException {
        return StubHttp.serve(port, settings, this::handle);
    }

    static Set<String> words(String text) {
        String t = text.toLowerCase(Locale.ROOT).replaceAll(",\\s*danmark\\s*$", "");
        Set<String> w = new LinkedHashSet<>(Arrays.asList(t.split("[^\\p{L}\\p{N}]+")));
        w.remove("");
        return w;
    }

    /** The best table match for a free-text address, or null. */
    Match match(String query) {
        Set<String> q = words(query);
        Match best = null;
        for (Address a : table) {
            Set<String> w = a.words();
            String category = q.equals(w) ? "A"
                    : (!q.isEmpty() && (w.containsAll(q) && q.containsAll(a.street()) || q.containsAll(w))) ? "B"
                    : q.containsAll(a.street()) ? "C" : null;
            if (category != null && (best == null || category.compareTo(best.category()) < 0)) {
                best = new Match(a, category);
            }
        }
        return best;
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + host;
        if (path.endsWith("/datavask/adresser")) {
            Match m = match(String.valueOf(StubHttp.first(StubHttp.query(ex), "betegnelse")));
            JSONArray results = new JSONArray();
            // At most one result is returned, the best match. Real DAWA data washing and Google
            // Geocoding can return several candidates.
            if (m != null) {
                results.put(new JSONObject()
                        .put("adresse", new JSONObject().put("betegnelse", m.address().text()))
                        .put("aktueladresse", new JSONObject().put("id", m.address().id()).put("betegnelse", m.address().text())
                                .put("href", base + "/adresser/" + m.address().id())));
            }
            StubHttp.json(ex, 200, new JSONObject().put("kategori", m == null ? "C" : m.category()).put("resultater", results));
        } else if (path.startsWith("/adresser/")) {
            String id = path.substring("/adresser/".length());
            Address a = table.stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
            if (a == null) {
                StubHttp.json(ex, 404, new JSONObject().put("type", "ResourceNotFoundError").put("title", "The resource was not found"));
                return;
            }
            JSONObject point = new JSONObject().put("koordinater", new JSONArray().put(a.lon()).put(a.lat()))
                    .put("højde", Double.isNaN(a.height()) ? JSONObject.NULL : a.height());
            StubHttp.json(ex, 200, new JSONObject().put("id", a.id()).put("href", base + path).put("status", 1)
                    .put("adressebetegnelse", a.text()).put("adgangsadresse", new JSONObject().put("adgangspunkt", point)));
        } else if (path.endsWith("/maps/api/geocode/json")) {
            // The key parameter is never read. Google Geocoding requires an API key and answers
            // REQUEST_DENIED without a valid one.
            Match m = match(String.valueOf(StubHttp.first(StubHttp.query(ex), "address")));
            if (m == null) {
                StubHttp.json(ex, 200, new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray()));
                return;
            }
            Address a = m.address();
            StubHttp.json(ex, 200, new JSONObject().put("status", "OK").put("results", new JSONArray().put(new JSONObject()
                    .put("formatted_address", a.text() + ", Danmark").put("place_id", a.id())
                    .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", a.lat()).put("lng", a.lon()))
                            .put("location_type", m.category().equals("A") ? "ROOFTOP" : "APPROXIMATE")))));
        } else {
            StubHttp.json(ex, 404, new JSONObject().put("status", "NOT_FOUND"));
        }
    }
}

/*
 * Stand-in for the routing services OSRM (versions 4 and 5) and Google Directions. NOT the real
 * services: it routes nothing, it answers with the great-circle distance between the given
 * coordinates and a time from a fixed speed per transport mode. Listens on 127.0.0.1 only.
 *
 * Start: java -cp <classpath> stubs.routing.RoutingStub [stubs/routing.properties]
 * Answers:
 *   OSRM 5: GET <any path>/{lon,lat;lon,lat[;...]}?overview=false        (routes[0].distance/duration)
 *   OSRM 4: GET <any path>/viaroute?loc=lat,lon&loc=lat,lon&output=json  (route_summary.total_distance/total_time)
 *   Google: GET /maps/api/directions/json?origin=lat,lng&destination=lat,lng[&waypoints=lat,lng|...] (routes[0].legs[])
 * The mode is the first path segment naming one (car/driving, bike/bicycle/cycling, foot/walking),
 * or Google's mode parameter; else car.
 */
package stubs.routing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.StubHttp;

/**
 * Answers routing requests in the shapes used by OSRM 5, OSRM 4 and Google Directions, but without
 * a road network. Distance is the sum of great-circle hops between the given points, and duration
 * is that distance divided by a fixed per-mode speed. As a result, any points are always
 * reachable, and no geometry, steps or instructions are returned.
 */
public class RoutingStub {

    private final Properties settings;

    public RoutingStub(Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws IOException {
        Properties p = StubHttp.settings(args.length > 0 ? args[0] : null);
        HttpServer server = new RoutingStub(p).start(Integer.parseInt(p.getProperty("port", "5000")));
        System.out.println("Routing stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public HttpServer start(int port) throws IOException {
        return StubHttp.serve(port, settings, this::handle);
    }

    /** Speed in metres per second for a mode: settings speed.car/bike/foot in km/h (50, 15, 5). */
    double speed(String mode) {
        String def = switch (mode) { case "bike" -> "15"; case "foot" -> "5"; default -> "50"; };
        return Double.parseDouble(settings.getProperty("speed." + mode, def)) / 3.6;
    }

    static String mode(String text) {
        for (String s : text.toLowerCase(Locale.ROOT).split("[/?&=]")) {
            switch (s) {
                case "car", "driving": return "car";
                case "bike", "bicycle", "bicycling", "cycling": return "bike";
                case "foot", "walking", "walk": return "foot";
                default:
            }
        }
        return "car";
    }

    private static double[] latLon(String lat, String lon) {
        return new double[] { Double.parseDouble(lat.trim()), Double.parseDouble(lon.trim()) };
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> q = StubHttp.query(ex);
            if (path.endsWith("/maps/api/directions/json")) {
                google(ex, q);
            } else if (path.endsWith("/viaroute")) {
                List<double[]> points = new ArrayList<>();
                for (String loc : q.getOrDefault("loc", List.of())) {
                    String[] c = loc.split(",");
                    points.add(latLon(c[0], c[1]));
                }
                double[] total = route(points, mode(path));
                StubHttp.json(ex, 200, new JSONObject().put("status", 0).put("status_message", "Found route between points")
                        .put("route_summary", new JSONObject().put("total_distance", Math.round(total[0])).put("total_time", Math.round(total[1]))));
            } else {
                String last = path.substring(path.lastIndexOf('/') + 1);
                List<double[]> points = new ArrayList<>();
                for (String place : last.split(";")) {
                    String[] c = place.split(",");
                    points.add(latLon(c[1], c[0]));
                }
                String mode = mode(path.substring(0, path.lastIndexOf('/')));
                JSONArray legs = new JSONArray();
                for (int i = 0; i + 1 < points.size(); i++) {
                    double[] leg = route(points.subList(i, i + 2), mode);
                    legs.put(new JSONObject().put("distance", round1(leg[0])).put("duration", round1(leg[1])).put("summary", "").put("steps", new JSONArray()));
                }
                double[] total = route(points, mode);
                StubHttp.json(ex, 200, new JSONObject().put("code", "Ok")
                        .put("routes", new JSONArray().put(new JSONObject().put("distance", round1(total[0])).put("duration", round1(total[1]))
                                .put("weight", round1(total[1])).put("weight_name", "duration").put("legs", legs))));
            }
        } catch (RuntimeException e) {
            // Any parse failure ends here, for example an address in place of coordinates for
            // Google. It gets one 400 body that carries both the OSRM and the Google error fields.
            StubHttp.json(ex, 400, new JSONObject().put("code", "InvalidQuery").put("status", "INVALID_REQUEST").put("message", String.valueOf(e.getMessage())));
        }
    }

    private void google(HttpExchange ex, Map<String, List<String>> q) throws IOException {
        List<double[]> points = new ArrayList<>();
        String[] o = StubHttp.first(q, "origin").split(",");
        points.add(latLon(o[0], o[1]));
        String waypoints = StubHttp.first(q, "waypoints");
        if (waypoints != null && !waypoints.isEmpty()) {
            for (String w : waypoints.split("\\|")) {
                // Google treats a via: waypoint as a pass-through point that does not split the
                // route into legs. Here the prefix is only stripped, so every waypoint starts a
                // new leg.
                String[] c = w.replace("via:", "").split(",");
                points.add(latLon(c[0], c[1]));
            }
        }
        String[] d = StubHttp.first(q, "destination").split(",");
        points.add(latLon(d[0], d[1]));
        String mode = mode(String.valueOf(StubHttp.first(q, "mode")));
        JSONArray legs = new JSONArray();
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] leg = route(points.subList(i, i + 2), mode);
            long m = Math.round(leg[0]), s = Math.round(leg[1]);
            legs.put(new JSONObject()
                    .put("distance", new JSONObject().put("value", m).put("text", String.format(Locale.ROOT, "%.1f km", m / 1000.0)))
                    .put("duration", new JSONObject().put("value", s).put("text", (s / 60) + " min"))
                    .put("start_location", new JSONObject().put("lat", points.get(i)[0]).put("lng", points.get(i)[1]))
                    .put("end_location", new JSONObject().put("lat", points.get(i + 1)[0]).put("lng", points.get(i + 1)[1])));
        }
        StubHttp.json(ex, 200, new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject().put("summary", "stand-in").put("legs", legs))));
    }

    /** Total great-circle distance (m) along the points and its time (s) at the mode's speed. */
    double[] route(List<double[]> points, String mode) {
        double distance = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            distance += StubHttp.greatCircle(points.get(i)[0], points.get(i)[1], points.get(i + 1)[0], points.get(i + 1)[1]);
        }
        return new double[] { distance, distance / speed(mode) };
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }
}

package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.smartboard.OnlineException;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.web.WebClient;
import dk.jalrolix.sensing.measurement.DefaultMeasurementFactory;
import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.MeasurementFactory;
import dk.jalrolix.sensing.measurement.MeasurementService;
import dk.jalrolix.sensing.measurement.webservice.MeasurementServiceServletUtil;
import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.ValueEventArgs;
import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementServiceProxy implements WebClient, MeasurementService {

    /**
     * Set only by setOnline and false until then, so fetches throw OnlineException until
     * setOnline(host, true) has been called.
     */
    private boolean online;
    protected String host;
    protected MeasurementFactory factory;
    /**
     * Together with currentFrom and currentTo, this records which sensor and span the measurements
     * map covers; null bounds mean nothing has been fetched yet for the current sensor.
     */
    protected String currentSensorId;
    private Date currentFrom;
    private Date currentTo;
    /**
     * Keyed by time of measurement, so a later measurement with the same timestamp replaces the
     * earlier one. The first getMeasurements call replaces this HashMap with a TreeMap, so values
     * come back in timestamp order from then on.
     */
    protected Map<Long, Measurement> measurements = new HashMap<>();

    public MeasurementServiceProxy() {
        factory = new DefaultMeasurementFactory();
    }

    @Override
    public void setOnline(String host, boolean online) {
        this.host = host;
        this.online = online;
    }

    public void checkOnlineStatus() throws OnlineException {
        if (!online) {
            throw new OnlineException();
        }
    }

    @Override
    public void deactivate() {
    }

    public void addMeasurement(Measurement m) {
        throw new OnlineException("Not implemented");
    }

    @Override
    public Collection<Measurement> getMeasurements(String sensorId, Date from, Date to) {
        // Only the day of from matters here, since hour and minute are set to zero when deciding
        // whether the cached window still applies.
        WhenDate dataInterval = new WhenDate(TimeUtility.asLocalDate(from), 0, 0);
        // The window is reset when no sensor is recorded yet, the sensor differs, no span is
        // stored, or from falls on another day than currentFrom. For example, a cached span of
        // 08:00–10:00 today and a request starting yesterday at 23:00 clears everything.
        if (currentSensorId == null || !sensorId.equals(currentSensorId) || currentFrom == null || !dataInterval.sameDayAs(new WhenDate(TimeUtility.asLocalDate(currentFrom), 0, 0))) {
            currentSensorId = sensorId;
            currentFrom = null;
            currentTo = null;

            measurements = new TreeMap<>();
        }

        Collection<Measurement> fetched = Collections.emptySet();
        // After a reset both bounds are null, so the whole requested span is fetched in one call.
        if (currentFrom == null || currentTo == null) {
            fetched = myGetMeasurements(sensorId, from, to);
            currentFrom = from;
            currentTo = to;
        } else {
            // An earlier start fetches only from..currentFrom and merges that result at once,
            // because fetched may be overwritten by the later-end fetch below. Trace: with a
            // cached span of 08:00–10:00, a request for 07:00–11:00 fetches 07:00–08:00 here, then
            // 10:00–11:00 below.
            if (from.before(currentFrom)) {
                fetched = myGetMeasurements(sensorId, from, currentFrom);
                fetched.forEach(m -> measurements.put(m.getTimeOfMeasurement(), m));
                currentFrom = from;
            }
            // A later end fetches currentTo..to, and that result is merged after the if/else.
            if (currentTo.before(to)) {
                fetched = myGetMeasurements(sensorId, currentTo, to);
                currentTo = to;
            }
        }
        // A request wholly inside the cached span fetches nothing, so only the empty set is merged
        // and the cached values are returned.
        fetched.forEach(m -> measurements.put(m.getTimeOfMeasurement(), m));

        // values() is a view backed by the map, so later calls that add or reset measurements are
        // seen by callers holding an old view of the same map.
        return measurements.values();
    }

    private Collection<Measurement> myGetMeasurements(String sensorId, Date from, Date to) {
        checkOnlineStatus();
        try {
            String urlId = URLEncoder.encode(sensorId, "UTF-8");
            // Both bounds are formatted to date-and-hour precision, so adjacent fetches can
            // overlap, and the overlap collapses by timestamp when merged.
            String f = URLEncoder.encode(DateFormatter.formatDateHour(from), "UTF-8");
            String t = URLEncoder.encode(DateFormatter.formatDateHour(to), "UTF-8");

            String u = host + "/measurement/measurements/" + urlId + "/" + f + "/" + t;
            String s = Client.getAuth(u);
            JSONObject json = new JSONObject(s);
            // The three lists are read by index, and entry i of each describes one measurement, so
            // they are expected to have the same length.
            List<String> rawString = MeasurementServiceServletUtil.getMeasurementsFromJSON(json);
            List<String> types = MeasurementServiceServletUtil.getMeasurementTypesFromJSON(json);
            List<Long> timestamps = MeasurementServiceServletUtil.getMeasurementTimestampsFromJSON(json);
            List<Measurement> measurements = new ArrayList<>(rawString.size());
            for (int i = 0; i < rawString.size(); i++) {
                String raw = rawString.get(i);
                Long time = timestamps.get(i);
                String type = types.get(i);
                // Each decode gets a fresh, empty property map, and null results from the factory
                // are dropped.
                Measurement m = factory.decodeMeasurement(sensorId, time, type, raw, new TreeMap<String, String>());
                if (m != null) {
                    measurements.add(m);
                }
            }
            return measurements;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientException e) {
            e.printStackTrace();
        }
        // Any JSON, encoding or client failure prints its stack trace and ends here with a generic
        // OnlineException.
        throw new OnlineException("Unable to fetch measurements");
    }

    public Measurement getFirstMeasurementAfter(String sensorId, Date from) {
        throw new OnlineException("Not implemented");
    }

    public Measurement getLastMeasurementBefore(String sensorId, Date to) {
        throw new OnlineException("Not implemented");
    }

    public String getType(String sensorId) {
        // The type is the text after the first '#': "s1#temp" gives "temp", "a#b#c" gives "b", and
        // an id without '#' gives null.
        String type = sensorId.contains("#") ? sensorId.split("#")[1] : null;
        return type;
    }

    public void addMeasurementFactory(MeasurementFactory factory) {
        // This replaces the factory set in the constructor rather than adding to it, and later
        // decodes use only the new one.
        this.factory = factory;
    }

    public Event<EventHandler<ValueEventArgs<Measurement>>> measurementUpdated() {
        throw new OnlineException("Not implemented");
    }

    public void addMeasurement(String sensorId, long timestamp, String deviceId, String sensortype, String measurement, Map<String, String> properties) {
        throw new OnlineException("Not implemented");
    }

    @Override
    public Map<LocalDate, Long> getMeasurementCountByDate(String sensorId) {
        checkOnlineStatus();
        try {
            String urlId = URLEncoder.encode(sensorId, "UTF-8");
            String u = host + "/measurement/measurementCounts/" + urlId;
            String s = Client.getAuth(u);
            JSONObject json = new JSONObject(s);
            // The server reply is turned into a map from date to the number of measurements for
            // the sensor on that date.
            Map<LocalDate, Long> counts = MeasurementServiceServletUtil.getMeasurementCountFromJSON(json);
            return counts;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientException e) {
            e.printStackTrace();
        }
        throw new OnlineException("Unable to fetch measurement counts");
    }

    public long getTimestampForNewestMeasurement() {
        // TODO Implement
        return 0;
    }

    public Map<String, Long> getNewestMeasurementTimestampsForDevices() {
        // TODO Implement
        return null;
    }

}

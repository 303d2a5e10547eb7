/*
 * Polls an InfluxDB HTTP query endpoint on a background thread and copies new rows into the
 * MeasurementService. start launches InfluxRunnable, which takes the newest stored timestamp as
 * its resume point. Each round sends a query for later rows through get and hands the JSON reply
 * to handleInfluxResult, which stores each row as a JSON measurement. The resume point then moves
 * to the newest row's time.
 */
package dk.jalrolix.sensing.measurement.iot;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.sensing.measurement.MeasurementService;
import dk.au.perpos.core.webservice.NetworkActivity;
import dk.au.perpos.core.webservice.UrlTools;
import dk.au.perpos.core.webservice.client.ClientException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfluxSynchronizer 
implements MeasurementSynchronizer {	
	private final Logger log = Logger.getLogger(this.getClass().getName());

    /**
     * Renders the resume point in UTC with milliseconds; the constructor sets the zone.
     */
    private String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private SimpleDateFormat format = new SimpleDateFormat(dateFormat);

	/**
	 * Fallback parser for times with whole seconds only.
	 */
	private String alternativeDateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private SimpleDateFormat alternativeFormat = new SimpleDateFormat(alternativeDateFormat);
	
	private String username="";
    private String password="";
    private String influxDB = "plana_db";
    private String baseURL;

	private MeasurementService service;

	private String tenantId;

	public InfluxSynchronizer(PropertyService propertyService, MeasurementService storage, String baseURL){
		this.tenantId = propertyService.getTenantId();
		this.service = storage;
		this.baseURL = baseURL;

		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		alternativeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Prepares a GET request with the given headers; nothing is sent until the response code or
	 * body is read.
	 */
	private HttpURLConnection getConnetion(String url, Map<String, String> requestProperties) throws IOException{
        URL endpoint = UrlTools.toURL(url);
        HttpURLConnection yc = (HttpURLConnection) endpoint.openConnection();
        yc.setRequestMethod("GET");
        if (requestProperties != null) {
           for (Map.Entry<String, String> e : requestProperties.entrySet()) {
               yc.getIfModifiedSince();
               yc.setRequestProperty(e.getKey(), e.getValue());
           }
       }
        return yc;
    }
	
	/**
	 * Sends an InfluxQL query and returns the parsed reply. The query is URL-encoded after the db
	 * parameter, and Basic authentication is built from username:password. A body that is not
	 * valid JSON yields an empty JSONObject. An IOException becomes a ClientException carrying the
	 * HTTP status if one could be read, else -1.
	 */
	public JSONObject get(String query) throws ClientException {
		String url = baseURL+ "?db="+influxDB+"&q=";
        HttpURLConnection yc = null;
        int reponseCode = -1;
        try (NetworkActivity.NetworkActivityMonitor activity = NetworkActivity.begin(url)) {
            url = url + URLEncoder.encode(query, "UTF-8");
        	String basicAuth = Base64.getEncoder().encodeToString((username+":"+password).getBytes(StandardCharsets.UTF_8));
            
        	Map<String, String> requestProperties = new HashMap<String, String>();
        	requestProperties.put("Accept", "application/json");
        	requestProperties.put("Authorization", "Basic " + basicAuth);
            yc = getConnetion(url, requestProperties);
            reponseCode = yc.getResponseCode();
            String encoding = yc.getContentEncoding();

            String responseBody = readInput(yc, encoding);

            JSONObject result = null;
            try {
            	result = new JSONObject(responseBody);
            } catch (JSONException e) {
            	log.log(Level.SEVERE, "Failed to build JSONObject from Influx result!", e.getMessage());
            	result = new JSONObject();
            }
            
            return result;
        } catch (IOException ioe) {
        	log.log(Level.SEVERE, "Failed to query Influx with URL: "+url, ioe.getMessage());
        	// Asks again for the status so the ClientException can report it; if that fails too,
        	// the last known code is used.
        	if (yc != null) {
                try {
                    reponseCode = yc.getResponseCode();
                } catch (IOException e) {
                    throw new ClientException(ioe, reponseCode);
                }
            }
            throw new ClientException(ioe, reponseCode);
        } finally {
            if (yc != null) {
                yc.disconnect();
            }
        }
	}

    /**
     * Reads the body as UTF-8, unzipping it when Content-Encoding mentions gzip; lines are joined
     * without separators, which JSON tolerates.
     */
    private String readInput(HttpURLConnection yc, String encoding) throws IOException, UnsupportedEncodingException {
        StringBuffer buffer = new StringBuffer();
        try (BufferedReader in = (encoding != null && encoding.contains("gzip")) ? new BufferedReader(new InputStreamReader(new GZIPInputStream(yc.getInputStream()), "UTF-8"))
                : new BufferedReader(new InputStreamReader(yc.getInputStream(), "UTF-8"))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                buffer.append(inputLine);
            }
        }
        String s = buffer.toString();
        return s;
    }

	/**
	 * Stores each row of the first series in the first result and returns the row with the latest
	 * time, or an empty object. Rows go to addMeasurement with sensor id userId#type, an empty
	 * device id and empty properties. A JSONException stops the remaining rows, but those already
	 * stored stay stored.
	 */
	private JSONObject handleInfluxResult(JSONObject influxResult) {
		JSONObject newestObject = new JSONObject();
		long newestTimestamp = 0L;
		try {
			
			if(influxResult.has("results")) {
				JSONObject result = influxResult.getJSONArray("results").getJSONObject(0);
				if(result.has("series")) {
					// Only the first series is handled
					JSONObject resultSerie = result.getJSONArray("series").getJSONObject(0);
					// The type is the second underscore-separated part of the series name; the
					// queried plana_position gives "position".
					String sensorType = resultSerie.getString("name").split("_")[1];
					
					JSONArray columns = resultSerie.getJSONArray("columns");
					JSONArray measurements = resultSerie.getJSONArray("values");
					
					log.log(Level.INFO, "Influx result - measurements.lenght: "+measurements.length());

					for(int i = 0; i < measurements.length(); i++) {
						//Parse measurement
						JSONArray measurement = measurements.getJSONArray(i);
						JSONObject jsonMeasurement = parseMeasurement(columns, measurement);
						if(jsonMeasurement.length() == 0) {
							continue;
						}
						
						// For userId "u1" this gives "u1#position", which getType splits back into
						// "position".
						String sensorId = jsonMeasurement.getString("userId")+"#"+sensorType;
						String timeString = jsonMeasurement.getString("time");
						long timestamp = convertToTimestamp(timeString);

						
						//Empty properties
						Map<String, String> properties = new TreeMap<String, String>();
						// Added before serialising, so the stored data carries epoch milliseconds
						// as "timestamp".
						jsonMeasurement.put("timestamp", timestamp);
						String deviceId = "";
						
						//save measurement
						service.addMeasurement(sensorId, timestamp, deviceId, sensorType, jsonMeasurement.toString(), properties);
						
						//remember the newest measurement
						if(timestamp > newestTimestamp) {
							// Only a strictly later time replaces the newest row, so a row whose
							// time converted to 0 never becomes it.
							newestObject = jsonMeasurement;
							newestTimestamp = timestamp;
						}
					}
				}
			}
		} catch (JSONException e) {
			log.log(Level.SEVERE, "Failed to handle Influx result!", e);
		}
		return newestObject;
	}

	/**
	 * Maps column names to the row's values by position; the detectedActivities column holds JSON
	 * text and becomes a nested array. Any JSON error returns an empty object.
	 */
	private JSONObject parseMeasurement(JSONArray comumns, JSONArray measurementArray) {
		JSONObject measurement = new JSONObject();
		try {
			for(int i = 0; i < comumns.length(); i++) {
				if("detectedActivities".equals(comumns.getString(i))) {
					measurement.put(comumns.getString(i), new JSONArray(measurementArray.getString(i)));
				}else {
					measurement.put(comumns.getString(i), measurementArray.get(i));
				}
			}
		} catch (JSONException e) {
			measurement = new JSONObject();
			log.log(Level.SEVERE, "Failed to parse measurement!", e);
		}
		return measurement;
	}

	/**
	 * Tries ISO-8601 parsing with any fraction length, then the seconds-only format. If both fail, 0 (the epoch)
	 * is returned.
	 */
	private long convertToTimestamp(String timeString) {
		try {
			return Instant.parse(timeString).toEpochMilli();
		}catch (Exception e) {
			try {
				Date d = alternativeFormat.parse(timeString);
				return d.getTime();
			}catch (Exception ex) {
				log.log(Level.SEVERE, "Failed to convertToTimestamp: "+timeString, e);
			}
		}
		// A time neither parser accepts is stored with timestamp 0.
		return (new Date(0)).getTime();
	}
	private String convertTimestampToString(long timestamp) {
		Date date = new Date(timestamp);
		return format.format(date);
	}

	@Override
	public String load(String index) {
		// TODO fetch key
		String newIndex = "influxKey";
		
		return newIndex;
	}
	
	/**
	 * Each call creates a new tenant executor and a new polling loop with its own resume point.
	 */
	public void start(int queryIntervalInMs) {
		TenantExecutors.newSingleThreadExecutor(tenantId, "Influx synchronizer").execute(new InfluxRunnable(queryIntervalInMs));
	}

	private class InfluxRunnable implements Runnable {

		/**
		 * Fetches all columns with time strictly after the quoted resume point, so the row at that
		 * time is not fetched again.
		 */
		private String baseQuery = "SELECT * FROM \"plana_db\".\"autogen\".\"plana_position\" WHERE time > '";
		private int queryIntervalInMs;
		private String lastSeenTimestamp = "";

		private InfluxRunnable(int queryIntervalInMs) {
			this.queryIntervalInMs = queryIntervalInMs;
			// Read once at construction; if storage reports 0, polling starts from the epoch.
			long timestamp = service.getTimestampForNewestMeasurement();
			this.lastSeenTimestamp = convertTimestampToString(timestamp);
			
			log.log(Level.INFO, "Influx result - getTimestampForNewestMeasurement: "+this.lastSeenTimestamp);
		}

		@Override
		public void run() {
			// Runs forever; an exception is logged and the loop continues, skipping the pause if
			// it was thrown before Thread.sleep.
			while (true) {
				try {
					String requestQuery = baseQuery + lastSeenTimestamp + "'";

					log.log(Level.INFO, "Influx query: " + requestQuery);
					JSONObject result = get(requestQuery);

					JSONObject newestMeasurement = handleInfluxResult(result);

					// The resume point becomes the newest row's time text as Influx sent it, and
					// stays unchanged when no row arrived.
					if(newestMeasurement.has("time")) {
						lastSeenTimestamp = newestMeasurement.getString("time");
					}

					Thread.sleep(queryIntervalInMs);
				} catch (Exception e) {
					log.log(Level.SEVERE, "Failed to get new measurements from Influx!", e);
				}
			}
		}

	}	
}

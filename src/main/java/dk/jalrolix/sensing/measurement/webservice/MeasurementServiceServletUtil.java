package dk.jalrolix.sensing.measurement.webservice;

import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.sensing.measurement.Measurement;
import dk.au.perpos.core.json.JSONTypeWrapper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a JSON helper class for the Webservice Servlet for the Dispatch Measurement. 
 *
 */
public class MeasurementServiceServletUtil {

	/**
	 * This function converts a json object to a measurement string
	 * @param json the json object used for conversion
	 * @return a measurement string
	 * 
	 * @throws JSONException if the json object is not convertable
	 */
	public static String getMeasurementFromJSON(JSONObject json) throws JSONException
	{
		// The type tag must match the one folded in getMeasurementAsJSON, so that an object
		// written there can be read back here.
		JSONObject r =  JSONTypeWrapper.unfold(json, "tracking#measurement");
		String measurement = r.getString("measurement");
		return measurement;
	}

	/**
	 * This function converts a json object to a measurement's type
	 * @param json the json object used for conversion
	 * @return a measurement's type string
	 * 
	 * @throws JSONException if the json object is not convertable
	 */
	public static String getMeasurementTypeFromJSON(JSONObject json) throws JSONException
	{
		JSONObject r =  JSONTypeWrapper.unfold(json, "tracking#measurement");
		String measurementType = r.getString("type");
		return measurementType;
	}
	
	/**
	 * This function converts a json object to a measurement's sensor id
	 * @param json the json object used for conversion
	 * @return a measurement's sensor id
	 * 
	 * @throws JSONException if the json object is not convertable
	 */
	public static String getMeasurementSensorIdFromJSON(JSONObject json) throws JSONException
	{
		JSONObject r =  JSONTypeWrapper.unfold(json, "tracking#measurement");
		String measurementType = r.getString("sensorid");
		return measurementType;
	}
	
	/**
	 * This function converts a json object to a measurement's timestamp
	 * @param json the json object used for conversion
	 * @return a measurement's timestamp
	 * 
	 * @throws JSONException if the json object is not convertable
	 */
	public static Long getMeasurementTimestampFromJSON(JSONObject json) throws JSONException
	{
		JSONObject r =  JSONTypeWrapper.unfold(json, "tracking#measurement");
		// getLong yields a long that is boxed here. The servlet unboxes it again into a long.
		Long timestamp = r.getLong("timestamp");
		return timestamp;
	}
	
	/**
	 * This function is used to convert a measurement to a json object
	 * @return a json object containing all measurement's information
	 * 
	 * @throws JSONException
	 */
	public static JSONObject getMeasurementAsJSON(String sensorId, String measurement, String type, long timestamp) throws JSONException
	{
		JSONObject r = new JSONObject();
		r.put("sensorid", sensorId);
		r.put("type", type);
		r.put("timestamp", timestamp);
		r.put("measurement", measurement);
		
		// The keys written here (sensorid, type, timestamp, measurement) are the ones the four
		// getters above read.
		JSONObject json = JSONTypeWrapper.fold(r, "tracking#measurement");
		return json;
	}
	
	/**
	 * This function converts a json object to a measurements list
	 * @param json the json object used for conversion
	 * @return a measurements list
	 * 
	 * @throws JSONException if the json object is not convertable
	 */
	public static List<String> getMeasurementsFromJSON(JSONObject json) throws JSONException
	{
		// Reads the array written by getMeasurementsAsJSON. Applied to the same object, the
		// measurement, timestamp and type getters return parallel lists.
		JSONObject r =  JSONTypeWrapper.unfold(json, "tracking#measurements");
		JSONArray measurements = r.getJSONArray("measurements");
		List<String> list = new ArrayList<String>(measurements.length());
		for (int i=0; i< measurements.length(); i++) {
			list.add(measurements.getString(i));
		}
		return list;
	}
	
	/**
	 * This function converts a json object to a measurement timestamps list
	 * @param json the json object used for conversion
	 * @return a measurement timestamps list
	 * 
	 * @throws JSONException if the json object is not convertable
	 */
	public static List<Long> getMeasurementTimestampsFromJSON(JSONObject json) throws JSONException
	{
		JSONObject r =  JSONTypeWrapper.unfold(json, "tracking#measurements");
		JSONArray timestamps = r.getJSONArray("timestamps");
		List<Long> list = new ArrayList<Long>(timestamps.length());
		for (int i=0; i< timestamps.length(); i++) {
			list.add(timestamps.getLong(i));
		}
		return list;
	}
	
	/**
	 * This function converts a json object to a measurement types list
	 * @param json the json object used for conversion
	 * @return a measurement types list
	 * 
	 * @throws JSONException if the json object is not convertable
	 */
	public static List<String> getMeasurementTypesFromJSON(JSONObject json) throws JSONException
	{
		JSONObject r =  JSONTypeWrapper.unfold(json, "tracking#measurements");
		JSONArray types = r.getJSONArray("types");
		List<String> list = new ArrayList<String>(types.length());
		for (int i=0; i< types.length(); i++) {
			list.add(types.getString(i));
		}
		return list;
	}
	
	/**
	 * This function is used to convert a measurements to a json object
	 * @return a json object containing all measurement's information
	 * 
	 * @throws JSONException
	 */
	public static JSONObject getMeasurementsAsJSON(Collection<Measurement> measurements, String sensorId) throws JSONException
	{
		// The three arrays are filled in one loop, so index i in each refers to the same
		// measurement. An empty collection gives three empty arrays.
		JSONObject r = new JSONObject();
		JSONArray measurementArray = new JSONArray();
		JSONArray timestampArray = new JSONArray();
		JSONArray typeArray = new JSONArray();
		for(Measurement m : measurements) {
			measurementArray.put(m.getData());
			timestampArray.put(m.getTimeOfMeasurement());
			typeArray.put(m.getType());
		}
		r.put("sensorid", sensorId);
		r.put("measurements", measurementArray);
		r.put("types", typeArray);
		r.put("timestamps", timestampArray);
		
		JSONObject json = JSONTypeWrapper.fold(r, "tracking#measurements");
		return json;
	}

	/**
	 * Writes per-day counts as two parallel arrays in the map's iteration order. Each day becomes
	 * a millisecond timestamp through TimeUtility.asDate.
	 */
	public static JSONObject getMeasurementCountAsJSON(
			Map<LocalDate,Long> counts) throws JSONException {
		JSONObject r = new JSONObject();
		JSONArray timestampArray = new JSONArray();
		JSONArray countArray = new JSONArray();
		for(Map.Entry<LocalDate, Long> m : counts.entrySet()) {
			timestampArray.put(TimeUtility.asDate(m.getKey()).getTime());
			countArray.put(m.getValue());
		}
		r.put("counts", countArray);
		r.put("timestamps", timestampArray);
		
		JSONObject json = JSONTypeWrapper.fold(r, "tracking#measurementCount");
		return json;
	}
	
	/**
	 * Reverses getMeasurementCountAsJSON. counts needs at least as many entries as timestamps,
	 * otherwise getLong throws JSONException. The TreeMap sorts days ascending whatever the array
	 * order, and a repeated day keeps its last count.
	 */
	public static Map<LocalDate,Long> getMeasurementCountFromJSON(JSONObject json) throws JSONException
	{
		JSONObject r =  JSONTypeWrapper.unfold(json, "tracking#measurementCount");
		JSONArray timestamps = r.getJSONArray("timestamps");
		JSONArray counts = r.getJSONArray("counts");
		Map<LocalDate,Long> list = new TreeMap<LocalDate,Long>();
		for (int i=0; i< timestamps.length(); i++) {
			list.put(TimeUtility.asLocalDate(new Date(timestamps.getLong(i))), counts.getLong(i));
		}
		return list;
	}
}

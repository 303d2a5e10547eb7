/*
 * Writes version metadata onto an existing JSON object and reads it back into a Version. The
 * modification time is written twice: as a formatted date-hour string and as milliseconds under
 * "timestamp_m". Reading prefers the milliseconds, falls back to parsing the string, and falls
 * back to the current time if parsing fails. "tentative" is written only when true and read as
 * false when absent.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.au.perpos.core.json.JSONTypeWrapper;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionJSONUtil {
	/**
	 * Kind used to unwrap a version object in getVersionFromJson.
	 */
	static final String kindVersion = "dispatch#version";
	static final String kindVersionModier = "dispatch#versionmodifier";
	
	public static void addVersionToJsonObject(JSONObject jsonObject, Version version) throws JSONException {
		jsonObject.put("version", version.getId());
		jsonObject.put("state", version.getState().name());
		jsonObject.put("editor", version.getEditor());
		jsonObject.put("timestamp", DateFormatter.formatDateHour(version.getModified()));
		jsonObject.put("timestamp_m", version.getModified().getTime());
		if(version.isTentative()) jsonObject.put("tentative", version.isTentative());
	}
	
	/**
	 * Same keys as the Version overload, but it takes the last version id and the new editor and
	 * modified time from the modifier, and the state from the caller.
	 */
	public static void addVersionToJsonObject(JSONObject jsonObject, VersionModifier version, Version.State state) throws JSONException {
		jsonObject.put("version", version.getLastVersionId());
		jsonObject.put("state", state.name());
		jsonObject.put("editor", version.getNewEditor());
		jsonObject.put("timestamp", DateFormatter.formatDateHour(version.getNewModified()));
		jsonObject.put("timestamp_m", version.getNewModified().getTime());
		if(version.isTentative()) jsonObject.put("tentative", version.isTentative());
	}
	
	/**
	 * {"timestamp_m": 1000} gives a Date 1000 ms after the epoch. Without "timestamp_m",
	 * "timestamp" is required: getString throws JSONException, which the ParseException catch does
	 * not intercept.
	 */
	private static Date getTimestamp(JSONObject jsonDataObject) throws JSONException {
		Date timestamp;
		if(jsonDataObject.has("timestamp_m")) timestamp = new Date(jsonDataObject.getLong("timestamp_m"));
		else{
			try{
				timestamp = DateFormatter.parseDateHour(jsonDataObject.getString("timestamp"));
			}catch(ParseException e){
				e.printStackTrace();
				timestamp = new Date();
			}
		}
		return timestamp;
	}

	/**
	 * Accepts either a wrapped or a bare object: if unfolding as "dispatch#version" throws
	 * JSONException, the object itself is read as the data. "state" must name a Version.State
	 * constant. Being static and synchronized, the method locks on the class.
	 */
	public static synchronized Version getVersionFromJson(JSONObject jsonObject) throws JSONException {
		JSONObject jsonDataObject;
		try {
			jsonDataObject = JSONTypeWrapper.unfold(jsonObject, kindVersion);
		} catch (JSONException jsonException) {
			jsonDataObject = jsonObject;
		}

		
		long versionNumber = jsonDataObject.getLong("version");
		String state = jsonDataObject.getString("state");
		String editor = jsonDataObject.getString("editor");
		Date timestamp = getTimestamp(jsonDataObject);
		boolean tentative = false;
		
		//tentative is optional
		if(jsonDataObject.has("tentative")) tentative = jsonDataObject.getBoolean("tentative");
		
		
		Version version = new Version(versionNumber, timestamp, editor, Version.State.valueOf(state), tentative);
		
		return version;
	}
}

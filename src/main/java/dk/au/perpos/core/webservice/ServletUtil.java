/*
 * Turns a servlet request body into a JSON object and pulls string lists out of such objects. Both
 * methods are static and keep no state.
 */
package dk.au.perpos.core.webservice;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for servlet requests.
 */
public class ServletUtil {

	/**
	 * Reads the request body as UTF-8 text and parses it as a JSON object.
	 *
	 * @throws ResourceException if the body cannot be read
	 * @throws JSONException     if the body is not a JSON object
	 */
	public static JSONObject getJsonFromRequestString(HttpServletRequest request) throws ResourceException, JSONException {
		String body;
		try {
			// The whole stream is read at once, so the full body is held in memory before it is
			// parsed.
			body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A read failure becomes a bad-request ResourceException, with the IOException kept as
			// its cause.
			throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Could not read request body", e);
		}
		return new JSONObject(body);
	}

	/**
	 * @return the strings of the array under key, or an empty list if the key is absent
	 * @throws JSONException if the value is not an array of strings
	 */
	public static List<String> getStringArrayFromJSON(JSONObject json, String key) throws JSONException {
		List<String> list = new ArrayList<>();
		// An absent key gives an empty, mutable list rather than an error. A present value that is
		// not an array throws.
		if (json.has(key)) {
			JSONArray array = json.getJSONArray(key);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		}
		return list;
	}
}

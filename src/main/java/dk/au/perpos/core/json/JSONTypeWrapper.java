/*
 * Puts a JSON payload and a kind string into one envelope object, and takes the payload out again
 * after checking the kind. For example, unfold on {"kind":"user","data":{...}} with kind "user"
 * returns the inner object, and with kind "device" throws.
 */
package dk.au.perpos.core.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSON payload in an envelope tagged with its kind: {"kind": kind, "data": payload}.
 */
public class JSONTypeWrapper {

	private static final String KIND = "kind";
	private static final String DATA = "data";

	/**
	 * @return a new envelope holding the object under "data" and the kind under "kind"
	 */
	public static JSONObject fold(JSONObject object, String kind) throws JSONException {
		JSONObject r = new JSONObject();
		r.put(KIND, kind);
		r.put(DATA, object);
		return r;
	}

	/**
	 * @return the payload of the envelope
	 * @throws JSONException if the envelope has another kind, or no kind or data
	 */
	public static JSONObject unfold(JSONObject object, String kind) throws JSONException {
		String actual = getKind(object);
		// A null expected kind never equals the stored string, so unfold then always throws.
		if (!actual.equals(kind)) {
			throw new JSONException("Expected kind " + kind + " but was " + actual);
		}
		return object.getJSONObject(DATA);
	}

	/**
	 * @throws JSONException if the object has no kind
	 */
	public static String getKind(JSONObject object) throws JSONException {
		return object.getString(KIND);
	}
}

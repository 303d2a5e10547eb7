/*
 * Converts authentication tokens to and from JSON wrapped by JSONTypeWrapper under the kind
 * "authentication#servicekey". Writing stores id, user id, state name and last activity; reading
 * checks the kind, unwraps, and builds a DefaultAuthenticationToken from the same four fields.
 */
package dk.au.perpos.core.userauthentication;

import dk.au.perpos.core.json.JSONTypeWrapper;
import dk.au.perpos.core.userauthentication.impl.DefaultAuthenticationToken;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationTokenSerializer {

	/**
	 * Constant names double as JSON keys and kind parts, so renaming a constant changes the
	 * format.
	 */
	enum fields {id, userid, lastActivity, state, servicekey, servicekeys, authentication}

	public static JSONObject getAuthenticationTokenAsJSON(AuthenticationToken token) throws JSONException {
		JSONObject json = new JSONObject();
		// A null token yields an empty object with no kind.
		if (token == null) return json;
		json.put(fields.id.name(), token.getId());
		json.put(fields.userid.name(), token.getUserId());
		json.put(fields.state.name(), token.getState().name());
		json.put(fields.lastActivity.name(), token.getLastActivity());
		return JSONTypeWrapper.fold(json, fields.authentication.name() + "#" + fields.servicekey.name());
	}

	public static AuthenticationToken getAuthenticationToken(JSONObject object) throws JSONException {
		// Throws JSONException when the kind key is missing; any kind other than the token kind is
		// rejected below.
		String mykind = object.getString("kind");
		if (mykind.equals(fields.authentication.name() + "#" + fields.servicekey.name())) {
			JSONObject o = JSONTypeWrapper.unfold(object, mykind);
			return new DefaultAuthenticationToken(o.getString(fields.id.name()), o.getString(fields.userid.name()), User.State.valueOf(o.getString(fields.state.name())), o.getLong(fields.lastActivity.name()));
		} else {
			throw new JSONException("Unknown kind in method getAuthenticationToken: " + mykind);
		}
	}
}

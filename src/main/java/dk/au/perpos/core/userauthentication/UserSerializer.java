/*
 * Converts users and user lists to and from JSON wrapped by JSONTypeWrapper under the kinds
 * "authentication#user" and "authentication#users", and supplies hex encoding, SHA-256 hashing
 * with an optional salt prefix, and random hex strings. List conversion skips entries that throw,
 * printing their stack traces instead. computeSaltedHash and computeFrontendHash both go through
 * hashPassword and return null when hashing fails.
 */
package dk.au.perpos.core.userauthentication;

import dk.au.perpos.core.json.JSONTypeWrapper;
import dk.au.perpos.core.userauthentication.impl.DefaultUser;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSerializer {

	/**
	 * Constant names are the JSON keys and kind parts, so renaming one changes the format.
	 */
	enum fields {id, password, externalsystemid, lastActivity, state, user, users, role, authentication, linked}

	public static JSONObject getUserAsJSON(User user) throws JSONException {
		JSONObject json = new JSONObject();
		// A null user gives an empty object with no kind, which getUser maps back to null.
		if (user == null) return json;
		json.put(fields.id.name(), user.getId());
		json.put(fields.password.name(), user.getPassword());
		json.put(fields.externalsystemid.name(), user.getExternalSystemId());
		json.put(fields.state.name(), user.getState());
		json.put(fields.lastActivity.name(), user.getLastActivity());
		json.put(fields.role.name(), user.getRole());
		json.put(fields.linked.name(), user.isLinked());

		return JSONTypeWrapper.fold(json, fields.authentication.name() + "#" + fields.user.name());
	}

	public static User getUser(JSONObject object) throws JSONException {
		// An empty object maps to null, the counterpart of a null user in getUserAsJSON.
		if (object.length() == 0) return null;
		String mykind = object.getString("kind");
		if (mykind.equals(fields.authentication.name() + "#" + fields.user.name())) {
			JSONObject o = JSONTypeWrapper.unfold(object, mykind);
			// External system id and last activity may be JSON null; missing id, password, state
			// or role throw JSONException, and an unknown state or role name makes valueOf throw
			// IllegalArgumentException.
			User u = new DefaultUser(o.getString(fields.id.name()), o.getString(fields.password.name()), o.isNull(fields.externalsystemid.name()) ? null : o.getString(fields.externalsystemid.name()),
					User.State.valueOf(o.getString(fields.state.name())), o.isNull(fields.lastActivity.name()) ? null : o.getLong(fields.lastActivity.name()), User.Role.valueOf(o.getString(fields.role.name())));
			// A missing linked flag reads as false.
			u.setLinked(o.optBoolean(fields.linked.name(), false));
			return u;
		} else {
			throw new JSONException("Unknown kind in method getUser: " + mykind);
		}
	}

	public static JSONObject getUsersAsJSON(List<User> users) throws JSONException, ParseException {
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		for (User u : users) {
			// A user that throws is left out of the array rather than failing the whole list.
			try {
				array.put(getUserAsJSON(u));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		json.put(fields.users.name(), array);
		JSONObject r = JSONTypeWrapper.fold(json, fields.authentication.name() + "#" + fields.users.name());

		return r;
	}

	public static List<User> getUsers(JSONObject json) throws JSONException, ParseException {
		List<User> users = new ArrayList<User>();
		JSONObject r;
		r = JSONTypeWrapper.unfold(json, fields.authentication.name() + "#" + fields.users.name());
		JSONArray array = r.getJSONArray(fields.users.name());
		for (int i = 0; i < array.length(); i++) {
			try {
				// An empty element adds null to the list, while an element that throws is skipped.
				users.add(getUser(array.getJSONObject(i)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return users;
	}

	/**
	 * Returns 64 lowercase hex characters, two for each byte of the 32-byte SHA-256 digest.
	 */
	public static String hashPassword(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] sha1hash = new byte[40];
		md.update(text.getBytes("UTF-8"), 0, text.length());
		sha1hash = md.digest();
		return hexEncode(sha1hash);
	}

	public static Appendable hexEncode(byte[] buf, Appendable sb) {
		Formatter formatter = new Formatter(sb);
		for (int i = 0; i < buf.length; i++) {
			// The %02x format prints a signed byte as its unsigned value, e.g. byte -1 gives "ff"
			// and byte 10 gives "0a".
			formatter.format("%02x", buf[i]);
		}
		// Closing the formatter also closes sb when it is Closeable; a StringBuilder is not.
		formatter.close();
		return sb;
	}

	public static String hexEncode(byte[] buf) {
		return hexEncode(buf, new StringBuilder()).toString();
	}

	public static String computeSaltedHash(String data, String salt) {
		try {
			// The salt goes first, e.g. salt "ab" and data "pw" hash the string "abpw".
			String saltedData = salt + data;
			String hash = hashPassword(saltedData);
			return hash;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Produces 2 * numberOfBytes hex characters, e.g. 16 bytes give 32 characters; a negative
	 * count throws when the array is created.
	 */
	public static String generateRandomString(int numberOfBytes) {
		SecureRandom secureRandom = LocalSecureRandom.getSecureRandom();
		byte raw[] = new byte[numberOfBytes];
		secureRandom.nextBytes(raw);
		String randomString = new String(hexEncode(raw));
		return randomString;
	}

	/**
	 * Unsalted SHA-256 of the password; null only when hashing throws.
	 */
	public static String computeFrontendHash(String password) {
		try {
			String hash = hashPassword(password);
			return hash;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}

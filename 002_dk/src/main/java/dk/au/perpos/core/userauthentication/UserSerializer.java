/*
 * Converts users to and from JSON and provides hashing and random-token helpers. A user's fields
 * are written under keys named by the fields enum, and the result is tagged with the kind
 * "authentication#user". Lists wrap an array under "users" with the kind "authentication#users"
 * and reuse the single-user methods for each element. The hashing helpers all go through
 * hashPassword, which yields lowercase hex of a SHA-256 digest; the wrappers turn its checked
 * exceptions into a null result.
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
	 * Constant names are used directly as JSON keys and kind parts, so renaming one changes the
	 * format that getUser and getUsers expect.
	 */
	enum fields {
		id, password, externalsystemid, lastActivity, state,
		user, users, role,
		servicekey, servicekeys, authentication	
    }

	public static JSONObject getUserAsJSON(User user) throws JSONException {
		final JSONObject p = new JSONObject();
		// A null user becomes an empty object, which getUser turns back into null.
		if (user == null) {
			return p;
		}
		p.put(fields.id.name(), user.getId());
		p.put(fields.password.name(), user.getPassword());
		p.put(fields.externalsystemid.name(), user.getExternalSystemId());
		p.put(fields.state.name(), user.getState());
		p.put(fields.lastActivity.name(), user.getLastActivity());
		p.put(fields.role.name(), user.getRole());
		return JSONTypeWrapper.fold(p, fields.authentication.name() + "#" + fields.user.name());
	}
	
	public static User getUser(JSONObject object) throws JSONException {
		// Empty input mirrors the null case of getUserAsJSON; any other object must carry a "kind"
		// entry, or getString throws JSONException.
		if (object.length() == 0)
			return null;
		final String mykind = object.getString("kind");
		if (mykind.equals(fields.authentication.name() + "#" + fields.user.name())) {
		    final JSONObject o = JSONTypeWrapper.unfold(object, mykind);		
			// Only externalsystemid and lastActivity may be absent or null; state and role go
			// through valueOf, which throws IllegalArgumentException for unknown names. Salt and
			// the linked flag are never written or read.
			return new DefaultUser(o.getString(fields.id.name()), o.getString(fields.password.name()), o.isNull(fields.externalsystemid.name()) ? null : o.getString(fields.externalsystemid.name()), User.State.valueOf(o.getString(fields.state.name())), o.isNull(fields.lastActivity.name()) ? null : o.getLong(fields.lastActivity.name()), User.Role.valueOf(o.getString(fields.role.name())));
		}
		else {
			throw new JSONException("Unknown kind in method getUser: " + mykind);
		}
	}

	public static JSONObject getUsersAsJSON(List<User> users) throws JSONException, ParseException {
		final JSONObject json = new JSONObject();
		final JSONArray array = new JSONArray();
		for (final User u : users) {
			try {
				array.put(getUserAsJSON(u));
			}
			catch (final Exception ex) {
				ex.printStackTrace();
			}
		}
		json.put(fields.users.name(), array);
		final JSONObject r = JSONTypeWrapper.fold(json, fields.authentication.name() + "#" + fields.users.name());
		return r;
	}

	public static List<User> getUsers(JSONObject json) throws JSONException, ParseException {
		final List<User> users = new ArrayList<>();
		final JSONObject r = JSONTypeWrapper.unfold(json,fields.authentication.name() + "#" + fields.users.name());
		final JSONArray array = r.getJSONArray(fields.users.name());
		for (int i = 0; i < array.length(); i++) {
			try {
				// Failing entries are dropped, but an empty object adds a null element rather than
				// being skipped.
				users.add(getUser(array.getJSONObject(i)));
			}
			catch (final Exception ex) {
				ex.printStackTrace();
			}
		}
		return users;
	}
	
	/* Hashing of passwords */
	
	public static String hashPassword(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  {
        // The digest is 32 bytes, so the returned hex string is always 64 characters.
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] sha1hash = new byte[40];
        final byte[] textBytes = text.getBytes("UTF-8");
        md.update(textBytes, 0, textBytes.length);
        sha1hash = md.digest();
        return hexEncode(sha1hash);
    }
    
    
    public static Appendable hexEncode(byte[] buf, Appendable sb) {
    	final Formatter formatter = new Formatter(sb);
        for (int i = 0; i < buf.length; i++) {
            // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned: -1
            // gives "ff", 10 gives "0a".
            formatter.format("%02x", buf[i]);
        }
        // Closing the Formatter also closes the destination if it is Closeable; a StringBuilder is
        // not.
        formatter.close();
        return sb;
    }
    
    public static String hexEncode(byte[] buf) {
    	return hexEncode(buf, new StringBuilder()).toString();
    }
     
    public static String computeSaltedHash(String data, String salt) {
		try {
			// The salt is prepended, so salt "ab" with data "cd" hashes the string "abcd"; null is
			// returned if hashing fails.
			String saltedData = salt+data;
			String hash = hashPassword(saltedData);
			return hash; 
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
    
    public static String generateRandomString(int numberOfBytes) {
    	SecureRandom secureRandom = LocalSecureRandom.getSecureRandom();
		byte[] rawServiceKey = new byte[numberOfBytes];
		secureRandom.nextBytes(rawServiceKey);
		// Hex encoding doubles the length: 16 random bytes give a 32-character string.
		String randomString = new String(hexEncode(rawServiceKey));
    	return randomString;
    }
    
    public static String computeFrontendHash(String password) {
		try {
			// Unsalted hash of the password as given; null is returned if hashing fails.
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

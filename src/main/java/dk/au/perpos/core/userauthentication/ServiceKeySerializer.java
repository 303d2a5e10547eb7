/*
 * Converts service keys to and from JSON tagged with the kind "authentication#servicekey", and
 * exposes the configured list of service-token property names. That list is read once, at class
 * load, from a comma-separated system property. The authentication supplier then looks up each
 * listed name as a system property every time it is invoked.
 */
package dk.au.perpos.core.userauthentication;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.au.perpos.core.json.JSONTypeWrapper;
import dk.au.perpos.core.userauthentication.impl.DefaultServiceKey;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceKeySerializer {
    @MultiTenantSafe
    private static List<String> KEYSERVICETOKEN = new LinkedList<>();

    static {
        // The default yields two names; Arrays.asList returns a fixed-size list, so callers cannot
        // add or remove entries.
        KEYSERVICETOKEN = Arrays.asList(System.getProperty("dk.au.perpos.core.authentication.keyservicetoken", "perpos.service.key,Authentication").split(","));
    }

    enum fields {
        id,
        userid,
        lastActivity,
        state,
        servicekey , servicekeys , authentication
    }

    public static String getKey() {
        // Returns the first configured name, "perpos.service.key" with the default setting.
        return getKeys().get(0);
    }

    public static List<String> getKeys() {
        return KEYSERVICETOKEN;
    }

    public static Supplier<Map<String, String>> getAuthenticationProvider() {
        // Each call builds a new sorted map, so property changes made after class load are seen.
        // Unset properties map to null, and with the defaults "Authentication" sorts before
        // "perpos.service.key" because uppercase letters precede lowercase.
        return () -> {
            Map<String, String> auth = new TreeMap<>();
            getKeys().forEach(key -> auth.put(key, System.getProperty(key)));
            return auth;
        };
    }

    public static JSONObject getServiceKeyAsJSON(ServiceKey serviceKey) throws JSONException {
        final JSONObject p = new JSONObject();
        if (serviceKey == null) {
            return p;
        }
        p.put(fields.id.name(), serviceKey.getId());
        p.put(fields.userid.name(), serviceKey.getUserId());
        // State is stored by name and read back with valueOf, so the key must have a non-null
        // state.
        p.put(fields.state.name(), serviceKey.getState().name());
        p.put(fields.lastActivity.name(), serviceKey.getLastActivity());
        return JSONTypeWrapper.fold(p, fields.authentication.name() + "#" + fields.servicekey.name());
    }

    public static ServiceKey getServiceKey(JSONObject object) throws JSONException {
        // Unlike UserSerializer.getUser there is no empty-object case: a missing "kind" makes
        // getString throw JSONException.
        final String mykind = object.getString("kind");
        if (mykind.equals(fields.authentication.name() + "#" + fields.servicekey.name())) {
            final JSONObject o = JSONTypeWrapper.unfold(object, mykind);
            // All four fields are required here, lastActivity included, since getLong throws
            // JSONException when it is missing.
            return new DefaultServiceKey(o.getString(fields.id.name()), o.getString(fields.userid.name()), User.State.valueOf(o.getString(fields.state.name())), o.getLong(fields.lastActivity.name()));
        } else {
            throw new JSONException("Unknown kind in method getServiceKey: " + mykind);
        }
    }
}

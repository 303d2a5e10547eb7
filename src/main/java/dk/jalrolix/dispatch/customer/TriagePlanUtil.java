/*
 * Stores a customer's triage plans as one JSON property and reads them back. The value is a JSON
 * object keyed by plan id, and each entry holds the id, version id and encoded properties.
 * Decoding rebuilds the plans from that object, and getLevel reduces them to the highest level.
 */
package dk.jalrolix.dispatch.customer;

import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public class TriagePlanUtil {
	private static final String id = "id";
	private static final String versionId = "versionId";
	private static final String properties = "properties";

	public static TriagePlan.Level getLevel(Customer customer) {
		List<TriagePlan> plans = getTriagePlans(customer);
		// The highest level in enum order wins. A customer with no plans, or with an unreadable
		// property, gives null.
		return plans.stream().map(TriagePlan::getLevel).max(Enum::compareTo).orElse(null);
	}

	public static List<TriagePlan> getTriagePlans(Customer customer) {
		// A missing property yields an empty fixed-size list.
		return Optional.ofNullable(customer.getProperty(TriagePlan.PROPERTY_ID)).
				map(TriagePlanUtil::decodePlans).orElse(Arrays.asList());
	}
	
	public static void setTriagePlanProperty(Map<String, String> propertyUpdate, Collection<TriagePlan> plans) {
		propertyUpdate.put(TriagePlan.PROPERTY_ID, encodeResource(plans));
	}
	
	private static String encodeResource(Collection<TriagePlan> plans) {
		JSONObject array = new JSONObject();
		// Plans with equal ids overwrite each other, so only the last one is kept. A plan that
		// fails to encode is skipped after its stack trace is printed.
		plans.forEach( p -> {
			try {
				array.put(p.getId(), encodeResource(p));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
		return array.toString();
	}

	private static JSONObject encodeResource(TriagePlan r) throws JSONException {
		JSONObject o = new JSONObject();
		o.put(id, r.getId());
		o.put(versionId, r.getVersion().getId());
		o.put(properties, ResourceUtil.encodeProperties(r.getProperties()));
		return o;
	}
	
	/**
	 * Malformed JSON yields an empty list instead of an exception.
	 */
	private static List<TriagePlan> decodePlans(String s) {
		try {
			JSONObject json = new JSONObject(s);
			return decodePlans(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return Arrays.asList();
		}
	}
	
	public static List<TriagePlan> decodePlans(JSONObject json) {
		List<TriagePlan> plans = new ArrayList<>();
		 
		Iterator<?> it = json.keys();
		while (it.hasNext()) {
			Object next = it.next();
			// An entry that is not a JSON object is skipped, so one bad plan does not lose the
			// others.
			if (next instanceof String) {
				String key = (String) next;
				try {
					plans.add(decodePlan(json.getJSONObject(key)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return plans;
	}

	private static TriagePlan decodePlan(JSONObject o) throws JSONException {
		Version v;
		if (o.has(versionId)) {
			// only the version id is stored; the remaining version fields get placeholder values
			v = new Version(o.getLong(versionId), new Date(0L), "", Version.State.Modified, false);
		} else {
			v = Version.getNullVersion(); 
		}
		return new TriagePlan(
				o.getString(id), 
				ResourceUtil.decodeProperties(o.getString(properties)), 
				v);
	}
	
}

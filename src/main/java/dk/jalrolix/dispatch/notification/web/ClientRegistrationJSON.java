/*
 * Converts client registrations to JSON and back. Each client object and the outer list are
 * wrapped by JSONTypeWrapper under their own type tag, and parsing unfolds them with the same
 * tags. Serialising goes from the list to one object per client; parsing walks the array the same
 * way. Timestamps go through DateFormatter's date-hour format in both directions.
 */
package dk.jalrolix.dispatch.notification.web;

import dk.jalrolix.dispatch.notification.ClientFactory;
import dk.jalrolix.dispatch.notification.ClientRegistration;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.au.perpos.core.json.JSONTypeWrapper;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientRegistrationJSON {

	/**
	 * Each registration becomes one element of the "clients" array, in list order. The object
	 * holding the array is then folded under the list tag.
	 */
	public static JSONObject getClientsAsJSON(List<ClientRegistration> clients) throws JSONException {
		JSONArray prs = new JSONArray();
		for(ClientRegistration c : clients) {
			prs.put( getClientsAsJSON(c));
		}
		JSONObject r = new JSONObject();
		r.put("clients",prs);
		return JSONTypeWrapper.fold(r, "dispatch#clients");
	}

	private static JSONObject getClientsAsJSON(ClientRegistration c) throws JSONException {
		JSONObject r = new JSONObject();
		r.put("employee", c.getUserid());
		r.put("deviceType", c.getDeviceType());
		r.put("token", c.getToken());
		r.put("registration", DateFormatter.formatDateHour(c.getRegistrationTimestamp()));
		// A missing last-request time leaves the key out. getClientFromJSON checks for the key and
		// restores null, so the absence survives a round trip.
		if(c.getLastRequestTimestamp()!=null) {
			r.put("lastrequest", DateFormatter.formatDateHour(c.getLastRequestTimestamp()));
		}
		return JSONTypeWrapper.fold(r, "dispatch#client");
	}

	public static List<ClientRegistration> getClientsFromJSON(JSONObject json) throws JSONException, ParseException {
		List<ClientRegistration> clients = new LinkedList<ClientRegistration>();
		// Unfolds with the same tag that getClientsAsJSON folds with.
		JSONObject n = JSONTypeWrapper.unfold(json,"dispatch#clients");
		JSONArray array = n.getJSONArray("clients");
		for(int i=0; i<array.length(); i++){
			clients.add(getClientFromJSON(array.getJSONObject(i)));
		}
		return clients;
	}

	public static ClientRegistration getClientFromJSON(JSONObject json) throws JSONException, ParseException {
		JSONObject r = JSONTypeWrapper.unfold(json,"dispatch#client");
		String employee = r.getString("employee");
		String deviceType = r.getString("deviceType");
		String token = r.getString("token");
		Date registration = DateFormatter.parseDateHour(r.getString("registration"));
		// The "lastrequest" key is optional and becomes null when absent. The other four keys are
		// required, so getString throws JSONException if one is missing.
		Date last = r.has("lastrequest")?DateFormatter.parseDateHour(r.getString("lastrequest")):null;

		return ClientFactory.createClientRegistration(employee, deviceType, token, registration,last);
	}
}

/*
 * Reads the device registrations on the devices/android path from a remote host via Client.getAuth
 * and keeps the last full list grouped by user id; registering, unregistering and notifying do
 * nothing here. setOnline stores the host and the online flag, and when the flag changes it
 * fetches the full list at once. Both lookups return an empty list while offline, or after logging
 * when the request or the JSON parsing fails.
 */
package dk.jalrolix.dispatch.notification.web;

import dk.jalrolix.dispatch.notification.ClientRegistration;
import dk.jalrolix.dispatch.notification.NotificationService;
import dk.jalrolix.dispatch.web.WebClient;
import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationServiceProxy implements NotificationService, WebClient {
	private final Logger log = Logger.getLogger(getClass().getName());

	/**
	 * Maps a user id to that user's registrations from the latest successful full fetch.
	 */
	private Map<String,List<ClientRegistration>> clients = new HashMap<String, List<ClientRegistration>>();
	private String host;
	/**
	 * Starts false, so the first setOnline(host, true) counts as a change.
	 */
	private Boolean online = false;

	@Override
	public void deactivate() {
		//do nothing
	}

	@Override
	public void setOnline(String host, boolean online) {
		// XOR is true only when the new flag differs from the current one, so repeated calls with
		// the same flag change nothing, not even the host.
		if(this.online^online) {
			synchronized (this) {
				this.online = online;
				this.host = host;
			}
			// The fetch runs outside the lock; when going offline it returns an empty list at once
			// because online is already false.
			getClientRegistrations();
		}
	}



	@Override
	public void register(String userid, String deviceType, String token) {
		//ignored
	}

	@Override
	public void unregister(String token) {
		//ignored
	}

	@Override
	public void notify(String userid, String data) {
		//ignored
	}

	@Override
	public List<ClientRegistration> getClientRegistrations() {
		if(online) {
			String url = host+"/notification/devices/android";
			try {
				String s = Client.getAuth(url);
				JSONObject json = new JSONObject(s);
				List<ClientRegistration> list = ClientRegistrationJSON.getClientsFromJSON(json);
				// The map is cleared only after the response has parsed, so a failed request keeps
				// the previous grouping.
				clients.clear();
				for(ClientRegistration c : list) {
					// Registrations are grouped under their user id, with a new list for the first
					// registration of each user.
					List<ClientRegistration> l = clients.get(c.getUserid());
					if(l==null) {
						 l = new LinkedList<ClientRegistration>();
						 clients.put(c.getUserid(), l);
					}
					l.add(c);
				}
				// Returns the parsed list itself, not the grouped map.
				return list;
			} catch (ClientException | JSONException | ParseException e) {
				log.log(Level.SEVERE,"Error getting clients using url "+url,e);
			}
		}
		return Collections.emptyList();
	}

	@Override
	public void notifyDayRoute(String routeId, LocalDate date, String command, String collapseID) {
		// ignored
	}

	@Override
	public List<ClientRegistration> getClientRegistrations(String id) {
		if(online) {
			String url = host+"/notification/devices/android";
			try {
				// The id is form-encoded before it is appended as the last path segment, so a
				// space becomes + and a slash cannot add a path level.
				String urlId = URLEncoder.encode(id, "UTF-8");
				String s = Client.getAuth(url+"/"+urlId);
				JSONObject json = new JSONObject(s);
				List<ClientRegistration> list = ClientRegistrationJSON.getClientsFromJSON(json);
				return list;
			} catch (ClientException | UnsupportedEncodingException | JSONException | ParseException e) {
				log.log(Level.SEVERE,"Error getting clients using url "+url,e);
			}
		}
		return Collections.emptyList();
	}
}

/*
 * Keeps a local copy of employee tracking states, refreshed by a background thread that every five
 * seconds asks the host for states newer than the highest version seen so far. The first call to
 * setOnline starts that thread, and later calls only change the online flag. Each poll writes into
 * a shared map, and getEmployeePositions hands callers a snapshot of it. deactivate ends the loop,
 * but only after the cycle in progress finishes.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.employeestate.EmployeeState;
import dk.jalrolix.dispatch.employeestate.EmployeeStateService;
import dk.jalrolix.dispatch.web.WebClient;
import dk.jalrolix.dispatch.webservices.utils.TrackingUtil;
import dk.jalrolix.track.position.Position;
import dk.au.perpos.core.json.JSONTypeWrapper;
import dk.au.perpos.core.webservice.client.Client;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingServiceSynchronizer implements EmployeeStateService, WebClient {
	/**
	 * Keyed by state id, so a newer state for the same id replaces the older one. The poller
	 * thread writes it and callers read it, so every access locks on the map itself.
	 */
	private Map<String, EmployeeState> trackingStates = new HashMap<>();
	private String host;
	private Boolean online = false;
	/**
	 * Highest version received, sent as "since" so each poll asks only for newer states; for
	 * example, after states with versions 3 and 7 the next request uses since=7.
	 */
	private long lastVersion = 0;
	private boolean running = true;
	private Thread poller;
	
	public TrackingServiceSynchronizer(String host) {
		this.host = host;
	}

	@Override
	public void deactivate() {
		running = false;
	}
	
	public void updateTrackingStates() {
		try {
			if (online) {
				// While offline a cycle does nothing, and lastVersion stays where it was.
				String response = Client.getAuth(host + "/tracking/persons?since=" + lastVersion);
			
				JSONObject json = new JSONObject(response);
				json = JSONTypeWrapper.unfold(json, "dispatch#trackingstates");
				
				JSONArray array = json.getJSONArray("trackingstates");
				for (int i = 0; i < array.length(); i++) {
					JSONObject jState = array.getJSONObject(i);
					
					EmployeeState state = TrackingUtil.getTrackingStateFromJSON(jState);
					// Taking the maximum makes the result independent of the order of the array.
					lastVersion = Math.max(lastVersion, state.getVersion());

					synchronized (trackingStates) {
						trackingStates.put(state.getId(), state);
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends this poll. States already stored in this poll stay, and lastVersion
			// keeps the value they raised it to, so the next poll five seconds later continues
			// from there.
			e.printStackTrace();
		}
	}
	
	@Override
	public List<EmployeeState> getEmployeePositions() {
		synchronized (trackingStates) {
			// Returns a copy, so callers can iterate while the poller keeps writing.
			return new ArrayList<>(trackingStates.values());
		}
	}

	@Override
	public synchronized void setOnline(String host, boolean online) {
		this.online = online;
		// Only one poller thread is ever made. The host argument is not used, and polling keeps
		// the host given to the constructor.
		if (poller != null) {
			return;
		}
		
		poller = new Thread(){
			@Override
			public void run() {
				// The flag is checked once per cycle, so after deactivate at most one more sleep
				// and update run.
				while (running) {
					try {
						sleep(5000);
						updateTrackingStates();
					} catch (InterruptedException e) {
						// An interrupt is only printed, and the loop goes on.
						e.printStackTrace();
					}
				}
			}
		};
		poller.start();
	}

	public void updateEmployeePosition(String employeeId, Position position, Date timestamp) {
	}
}

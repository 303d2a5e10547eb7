/*
 * Contract for services that can report a JSON status and a health flag.
 */
package dk.jalrolix.dispatch.basis;

import org.json.JSONObject;

public interface MonitorableService {

	public JSONObject getStatus();

	public boolean isHealthy();

}

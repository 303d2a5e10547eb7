/*
 * Converts commands to and from JSON under the name "command" through the shared resource JSON
 * helper.
 */
package dk.jalrolix.dispatch.command.web;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandJSONUtil extends ResourceJSONUtil<Command> {

	public CommandJSONUtil() {
		super("command");
	}

	@Override
	protected Command getResource(String id, String sourceId,
			LocalDate onDate, Map<String, String> properties, Version version,
			JSONObject r) {
		// The source id, the date and the raw JSON object are ignored, and only the id, properties
		// and version reach the Command.
		return new Command(id, properties, version);
	}

	@Override
	protected JSONObject getResourceAsJSON(Command r, Version version)
			throws JSONException {
		// The object is returned empty, so no command-specific fields are filled in here.
		JSONObject json = new JSONObject();

		return json;
	}

}

/*
 * Plugs planning suggestions into the generic resource JSON conversion of its base class. Reading
 * builds a PlanningSuggestionImpl from the id, properties and version alone, leaving the source
 * id, date and raw JSON unused, and writing returns a new JSONObject to which this class adds no
 * fields.
 */
package dk.jalrolix.dispatch.planning.web;

import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.impl.PlanningSuggestionImpl;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanningSuggestionJSONUtil extends ResourceJSONUtil<PlanningSuggestion> {

  public PlanningSuggestionJSONUtil() {
    super("command");
  }

  @Override
  protected PlanningSuggestion getResource(String id, String sourceId, LocalDate date,
      Map<String, String> properties, Version version, JSONObject json) {
    return new PlanningSuggestionImpl(id, properties, version);
  }

  @Override
  protected JSONObject getResourceAsJSON(PlanningSuggestion resource, Version version)
      throws JSONException {
    JSONObject json = new JSONObject();
    return json;
  }
}

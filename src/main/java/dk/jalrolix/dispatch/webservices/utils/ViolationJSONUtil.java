/*
 * Maps a Violation to and from a JSON object for the "violation" resource. Writing copies id,
 * type, origin reference, subtype, severity and state, and adds from and to as date-only strings
 * only when they are set. Reading takes the id, origin URIs and version from the caller rather
 * than from the JSON, looks each enum up by name with a supplied default, and builds the result
 * through ViolationFactory.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.validation.Severity;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.ViolationFactory;
import dk.jalrolix.dispatch.validation.ViolationState;
import dk.jalrolix.dispatch.version.Version;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViolationJSONUtil extends ResourceJSONUtil<Violation> {
    public ViolationJSONUtil() {
        super("violation");
    }

    @Override
    protected JSONObject getResourceAsJSON(Violation resource, Version version) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", resource.getId());
        result.put("type", resource.getType());
        result.put("originreferenceid", resource.getOriginReferenceId());
        result.put("subtype", resource.getSubType());
        result.put("severity", resource.getSeverity());
        result.put("violationstate", resource.getState());

        // Null dates are left out rather than written, and getResource reads a missing key back as
        // null, so an open-ended period survives a round trip.
        if (resource.getFrom() != null) {
            result.put("from", DateFormatter.formatDateOnly(resource.getFrom()));
        }
        if (resource.getTo() != null) {
            result.put("to", DateFormatter.formatDateOnly(resource.getTo()));
        }

        return result;
    }

    @Override
    protected Violation getResource(String id, String developerId, LocalDate orgSpecTimestamp, Map<String, String> originURIs, Version v, JSONObject obj) throws JSONException, ParseException {
        // getString throws JSONException when a key is absent, so originreferenceid, subtype,
        // severity and violationstate must all be present on input.
        String originId = obj.getString("originreferenceid");
        SubType subType = SubType.valueOf(obj.getString("subtype"), SubType.CalculationError);
        Severity severity = Severity.valueOf(obj.getString("severity"), Severity.Severe);
        ViolationState state = ViolationState.valueOf(obj.getString("violationstate"), ViolationState.Raised);

        LocalDate from = obj.has("from") ? DateFormatter.parseDateOnly(obj.getString("from")) : null;
        LocalDate to = obj.has("to") ? DateFormatter.parseDateOnly(obj.getString("to")) : null;
        return ViolationFactory.createViolation(id, subType, severity, state, originId, from, to, originURIs, v);
    }

}

/*
 * Converts activity logs to and from JSON for the "activitylog" resource type, with sourceId as
 * the only field in the body.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogFactory;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogJSONUtil extends ResourceJSONUtil<ActivityLog> {

    public ActivityLogJSONUtil() {
        super("activitylog");
    }

    @Override
    protected ActivityLog getResource(String id, String sourceId, LocalDate date, Map<String, String> properties, Version v, JSONObject r) {
        // The JSON body r is not read; the log is built from the id, source id, date and
        // properties, with null passed as the fourth factory argument.
        return ActivityLogFactory.createActivityLog(id, sourceId, date, null, properties, v);
    }

    @Override
    protected JSONObject getResourceAsJSON(ActivityLog r, Version version) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sourceId", r.getSourceId());
        return json;
    }

}

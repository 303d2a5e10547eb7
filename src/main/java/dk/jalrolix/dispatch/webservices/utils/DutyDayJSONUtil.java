/*
 * Converts duty days between JSON and DutyDay objects for the shared resource JSON handling of its
 * superclass. Only the employee source id is written out, and reading builds the duty day from the
 * id, source id, date, properties and version without looking at the JSON body.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyDayFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility class for converting {@link DutyDay}s to and from JSON.
 */
public class DutyDayJSONUtil extends ResourceJSONUtil<DutyDay> {

    public DutyDayJSONUtil() {
        super("dutyday");
    }

    @Override
    protected DutyDay getResource(String id, String sourceId, LocalDate date,
            Map<String, String> properties, Version v, JSONObject r) {
        return DutyDayFactory.createDutyDay(id, sourceId, date, properties, v);
    }

    @Override
    protected JSONObject getResourceAsJSON(DutyDay r, Version version)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sourceId", r.getSourceId(Employee.class));
        return json;
    }
    
}

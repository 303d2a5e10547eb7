/*
 * Synchronizes employees from a JSON array of Sympa records into the employee service. synchronize
 * first indexes the existing, non-deleted employees by their stored Sympa reference. For each
 * record it then creates or updates the employee and hands the stored result to the qualification
 * handler. It also hands the record's vacation and absence arrays to the off-duty handler. Both
 * handlers share the one resource group tree built in the constructor, and every write here uses
 * the sympa version user.
 */
package dk.jalrolix.dispatch.sympa.impl;

import dk.jalrolix.dispatch.activity.type.ActivityTypeService;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.sympa.Sympa;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brings the employees of the Sympa employee export into PlanA: name, address and e-mail, then
 * qualifications (QualificationHandler) and vacations and absence (OffDutyHandler). Employees are
 * matched on their Sympa employee number, kept in the "externalId" property.
 */
public class EmployeeSynchronizer {

    private final Logger log = Logger.getLogger(this.getClass().getName());

    private final EmployeeService employeeService;
    private final GeoLocationService geoLocationService;
    private final ResourceGroupTree resourceGroupTree;
    private final QualificationHandler qualificationHandler;
    private final OffDutyHandler offDutyHandler;

    public EmployeeSynchronizer(EmployeeService employeeService, DutyRosterService dutyRosterService,
            ActivityTypeService activityTypeService, QualificationService qualificationService,
            ResourceGroupService resourceGroupService, GeoLocationService geoLocationService) {
        this.employeeService = employeeService;
        this.geoLocationService = geoLocationService;
        // Both handlers receive this one tree. Here and in the off-duty handler it supplies the
        // root group ids given to newly created resources.
        this.resourceGroupTree = new ResourceGroupTree(resourceGroupService);
        this.qualificationHandler = new QualificationHandler(qualificationService, employeeService, resourceGroupTree);
        this.offDutyHandler = new OffDutyHandler(dutyRosterService, activityTypeService, resourceGroupTree);
    }

    /**
     * Reads the export (a JSON array of employees) from the url and synchronizes each employee.
     */
    public void synchronize(URL url) throws IOException, JSONException {
        // The whole response is read into memory and decoded as UTF-8 before parsing. The stream
        // is closed even when parsing throws.
        try (InputStream in = url.openStream()) {
            synchronize(new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    public void synchronize(JSONArray employees) throws JSONException {
        // Employees without a Sympa reference or with a deleted version are left out, so a record
        // for one of them creates a new employee. If two employees share a reference, the later
        // one returned by getResources wins.
        Map<String, Employee> byExternalId = new HashMap<>();
        for (Employee e : employeeService.getResources()) {
            String externalId = e.getProperty(Sympa.SYMPA_REFERENCE_PROPERTY_ID);
            if (externalId != null && !e.getVersion().isDeleted()) {
                byExternalId.put(externalId, e);
            }
        }
        for (int i = 0; i < employees.length(); i++) {
            JSONObject json = employees.getJSONObject(i);
            // Each record is handled on its own: an exception is logged with the record's employee
            // number and the loop goes on. Steps already stored, such as the employee update, stay
            // stored when a later handler fails.
            try {
                // A record without the employee number field makes getString throw, which lands in
                // the catch below.
                Employee e = updateEmployee(json, byExternalId.get(json.getString(Sympa.SYMPAJSON_EMPLOYEE_ID)));
                qualificationHandler.handleQualifications(json, e);
                offDutyHandler.handleOffDuty(getOffDuties(json), e);
            } catch (Exception ex) {
                log.log(Level.WARNING, "Could not synchronize Sympa employee " + json.opt(Sympa.SYMPAJSON_EMPLOYEE_ID), ex);
            }
        }
    }

    /**
     * Creates the employee, or updates name, address and e-mail when they changed in Sympa.
     */
    private Employee updateEmployee(JSONObject json, Employee current) throws JSONException {
        String externalId = json.getString(Sympa.SYMPAJSON_EMPLOYEE_ID);
        // Missing or null name parts become empty strings, and trim removes the leftover
        // separator, so a record with only a last name gives just that last name.
        String fullName = (value(json, Sympa.SYMPAJSON_FIRST_NAME) + " " + value(json, Sympa.SYMPAJSON_LAST_NAME)).trim();
        // Trim only removes outer spaces, so with all three address parts empty the result is a
        // single comma.
        String address = String.format("%s, %s %s", value(json, Sympa.SYMPAJSON_STREET_ADDRESS),
                value(json, Sympa.SYMPAJSON_POSTAL_CODE), value(json, Sympa.SYMPAJSON_CITY)).trim();
        // A missing or JSON-null e-mail becomes null. The e-mail property is written on both
        // create and update, possibly as null.
        String email = json.isNull(Sympa.SYMPAJSON_EMAIL) ? null : json.optString(Sympa.SYMPAJSON_EMAIL, null);

        Map<String, String> properties = new TreeMap<>();
        properties.put(Sympa.SYMPA_REFERENCE_PROPERTY_ID, externalId);
        properties.put(Sympa.EMAIL_PROPERTY_ID, email);

        // With no matching employee, the new one gets a random id, the root groups and one stored
        // location. It is read back from the service so the caller receives the stored instance.
        if (current == null) {
            ResourceGroupUtil.setGroupIds(properties, resourceGroupTree.getRootResourceGroupIds());
            String id = UUID.randomUUID().toString();
            Employee e = EmployeeFactory.createEmployee(id, fullName,
                    List.<GeoLocation>of(storeLocation(address)), properties);
            employeeService.setResource(e, employeeService.getVersionModifierFactory().getVersionModifier(e, Version.Users.sympa));
            return employeeService.getResource(id);
        }

        // The Sympa address is the first (home) location; further (temporary) locations are kept
        List<GeoLocation> locations = current.getGeoLocations();
        GeoLocation location = locations.isEmpty() ? null : locations.get(0);
        // An employee with no locations always counts as having a changed address, and the new
        // location is added as its first.
        boolean addressChanged = location == null || !address.equals(location.getWrittenAddress());
        // Only name, address and e-mail are compared. When all three match, nothing is written and
        // the current employee is returned as is.
        if (!fullName.equals(current.getFullName()) || addressChanged
                || !Objects.equals(email, current.getProperty(Sympa.EMAIL_PROPERTY_ID))) {
            // A new location is stored only when the written address differs; otherwise the
            // existing first location is reused.
            GeoLocation l = addressChanged ? storeLocation(address) : location;
            if (locations.isEmpty()) {
                locations.add(l);
            } else {
                locations.set(0, l);
            }
            Employee update = EmployeeFactory.createEmployee(current.getId(), fullName, locations, properties);
            // The modifier is built from the current employee, and the update keeps the current
            // id.
            VersionModifier vm = employeeService.getVersionModifierFactory().getVersionModifier(current, Version.Users.sympa);
            employeeService.setResource(update, vm);
            return employeeService.getResource(current.getId());
        }
        return current;
    }

    /**
     * The address as a location stored through the geolocation service, before the employee that
     * refers to it.
     */
    private GeoLocation storeLocation(String address) {
        // The location is read back by its id, so the employee refers to the stored instance.
        GeoLocation gl = new UnknownGeoLocation(address);
        geoLocationService.setResource(gl, geoLocationService.getVersionModifierFactory().getVersionModifier(gl, Version.Users.sympa));
        return geoLocationService.getResource(gl.getId());
    }

    /**
     * Vacations and absences by the field that names their type.
     */
    private Map<String, JSONArray> getOffDuties(JSONObject json) throws JSONException {
        // Keys are the names of the record fields that hold each entry's type. The off-duty
        // handler walks them in this TreeMap's key order, which decides which record wins when
        // vacation and absence cover the same day. An absent or null array adds no key, so an
        // empty map means no off-duty records.
        Map<String, JSONArray> offDuties = new TreeMap<>();
        if (json.has(Sympa.SYMPAJSON_VACATION) && !json.isNull(Sympa.SYMPAJSON_VACATION)) {
            offDuties.put(Sympa.SYMPAJSON_VACATION_TYPE, json.getJSONArray(Sympa.SYMPAJSON_VACATION));
        }
        if (json.has(Sympa.SYMPAJSON_ABSENCE) && !json.isNull(Sympa.SYMPAJSON_ABSENCE)) {
            offDuties.put(Sympa.SYMPAJSON_ABSENCE_TYPE, json.getJSONArray(Sympa.SYMPAJSON_ABSENCE));
        }
        return offDuties;
    }

    private static String value(JSONObject json, String key) {
        // Missing keys and JSON-null values both give an empty string.
        return json.isNull(key) ? "" : json.optString(key, "");
    }
}

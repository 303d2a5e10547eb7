/*
 * Each test builds one Sympa export record as JSON, passes it in a one-element array to
 * EmployeeSynchronizer.synchronize on the server from SympaTestServer.get(), and reads the stored
 * employee back to check its name, e-mail, profession, duty-roster approval or written address.
 * Every test uses its own employee number, 4711 to 4715, and finds its employee by the externalId
 * that number becomes. Where a test synchronizes the same record twice, comparing version ids from
 * before and after shows whether the employee was written again.
 */
package dk.jalrolix.dispatch.sympa.impl;

import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.dutyroster.DutyRosterServiceFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.location.GeoLocatedResource;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.sympa.SympaTestServer;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.DateAnnotatedResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.webservices.utils.EmployeeJSONUtil;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The Sympa employee synchronization on the service server's data: an employee of the export
 * comes in with name, e-mail, profession and approved vacation, and with its address; it is
 * written again only when it changed.
 */
class EmployeeSynchronizerTest {

    /** The synchronizer with the services the service server hands the Sympa module. */
    private static EmployeeSynchronizer synchronizer(SympaTestServer s) {
        // The duty roster is wrapped from the property and activity log services. The activity
        // type and qualification services are looked up from the property service, the same way
        // the tests build them for their assertions.
        return new EmployeeSynchronizer(s.employeeService, DutyRosterServiceFactory.wrap(s.propertyService, s.activityLogService),
                ActivityTypeUtil.getActivityTypeService(s.propertyService), QualificationUtil.getQualificationService(s.propertyService),
                s.resourceGroupService, s.geoLocationService);
    }

    /** The employee of that Sympa number as the data API gives it. */
    private static Employee read(SympaTestServer s, String externalId) throws Exception {
        // Reads every employee from the data API, parses them with EmployeeJSONUtil and keeps the
        // first whose externalId matches. When none matches, orElseThrow throws
        // NoSuchElementException, which fails the test.
        return new EmployeeJSONUtil().getResourcesFromJSON(s.get("/resources/employee/ids?since=1")).stream()
                .filter(r -> externalId.equals(r.getProperty("externalId"))).findFirst().orElseThrow();
    }

    @Test
    void anEmployeeOfTheExportComesIn() throws Exception {
        SympaTestServer s = SympaTestServer.get();
        DutyRosterService dutyRoster = DutyRosterServiceFactory.wrap(s.propertyService, s.activityLogService);
        QualificationService qualifications = QualificationUtil.getQualificationService(s.propertyService);
        // A vacation that starts and ends tomorrow covers exactly one duty day, the one checked at
        // the end.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // Export field names as the synchronizer reads them: MedarbejderNr "4711" becomes
        // externalId "4711", and Fornavne "Karen" with Efternavn "Jensen" gives the full name
        // "Karen Jensen". FagligBaggrund lists professions and Ferieanmodning holds vacation
        // requests, here one with Godkendelse 5.
        JSONObject json = new JSONObject().put("MedarbejderNr", "4711").put("Fornavne", "Karen").put("Efternavn", "Jensen")
                .put("Email", "karen@example.dk").put("StreetAddress", "Kajen 3").put("PostalCode", "8000").put("City", "Aarhus C")
                .put("FagligBaggrund", new JSONArray().put("Kranfoerer"))
                .put("Ferieanmodning", new JSONArray().put(new JSONObject().put("Startdato", tomorrow.toString())
                        .put("Slutdato", tomorrow.toString()).put("Type", "Ferie").put("Godkendelse", 5)));

        synchronizer(s).synchronize(new JSONArray().put(json));

        // Reads the employee straight from the employee service rather than through the data API.
        Employee e = s.employeeService.getResources().stream().filter(r -> "4711".equals(r.getProperty("externalId")))
                .findFirst().orElseThrow();
        assertEquals("Karen Jensen", e.getFullName());
        assertEquals("karen@example.dk", e.getProperty("Email"));
        // Resolves the name of the first qualification reference through the qualification
        // service. The record names a single profession, so that profession is the one expected.
        assertEquals("Kranfoerer", qualifications.getResource(QualificationUtil.getQualifications(e).iterator().next().getReferenceId()).getName());
        // The vacation with Godkendelse 5 must show on tomorrow's duty day as "Approved".
        assertEquals("Approved", dutyRoster.getDutyDay(e.getId(), tomorrow).getProperty("approval"));
    }

    @Test
    void theAddressIsKeptAndAnUnchangedEmployeeIsNotWrittenAgain() throws Exception {
        SympaTestServer s = SympaTestServer.get();
        JSONObject json = new JSONObject().put("MedarbejderNr", "4712").put("Fornavne", "Ole").put("Efternavn", "Hansen")
                .put("StreetAddress", "Havnegade 10").put("PostalCode", "5000").put("City", "Odense C");
        synchronizer(s).synchronize(new JSONArray().put(json));
        Employee first = read(s, "4712");
        // The address fields are joined as street, comma, postal code and city: "Havnegade 10",
        // "5000" and "Odense C" give "Havnegade 10, 5000 Odense C".
        assertEquals("Havnegade 10, 5000 Odense C", first.getGeoLocation().getWrittenAddress());

        synchronizer(s).synchronize(new JSONArray().put(json));
        // An identical second record must leave the version id as it was, showing that nothing was
        // written.
        assertEquals(first.getVersion().getId(), read(s, "4712").getVersion().getId());

        // Only the street changes, so the next run writes a new version. The snapshot taken after
        // that run is the baseline for the repeat that follows.
        json.put("StreetAddress", "Havnegade 12");
        synchronizer(s).synchronize(new JSONArray().put(json));
        Employee moved = read(s, "4712");
        synchronizer(s).synchronize(new JSONArray().put(json));
        assertEquals("Havnegade 12, 5000 Odense C", read(s, "4712").getGeoLocation().getWrittenAddress());
        // After the move, an identical record again leaves the version unchanged.
        assertEquals(moved.getVersion().getId(), read(s, "4712").getVersion().getId());
    }

    @Test
    void aNullCertificateListStillBringsTheProfession() throws Exception {
        SympaTestServer s = SympaTestServer.get();
        QualificationService qualifications = QualificationUtil.getQualificationService(s.propertyService);
        // Certifikater and Laeringslog are present as JSON null rather than left out. The
        // profession from FagligBaggrund must still arrive.
        JSONObject json = new JSONObject().put("MedarbejderNr", "4713").put("Fornavne", "Lis").put("Efternavn", "Berg")
                .put("StreetAddress", "Kajen 5").put("PostalCode", "8000").put("City", "Aarhus C")
                .put("FagligBaggrund", new JSONArray().put("Kranfoerer"))
                .put("Certifikater", JSONObject.NULL).put("Laeringslog", JSONObject.NULL);

        synchronizer(s).synchronize(new JSONArray().put(json));

        Employee e = read(s, "4713");
        assertEquals("Kranfoerer", qualifications.getResource(QualificationUtil.getQualifications(e).iterator().next().getReferenceId()).getName());
    }

    @Test
    void aVacationThatCannotBeReadKeepsItsDays() throws Exception {
        SympaTestServer s = SympaTestServer.get();
        DutyRosterService dutyRoster = DutyRosterServiceFactory.wrap(s.propertyService, s.activityLogService);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        JSONObject vacation = new JSONObject().put("Startdato", tomorrow.toString()).put("Slutdato", tomorrow.toString())
                .put("Type", "Ferie").put("Godkendelse", 5);
        JSONObject json = new JSONObject().put("MedarbejderNr", "4714").put("Fornavne", "Per").put("Efternavn", "Lund")
                .put("StreetAddress", "Kajen 7").put("PostalCode", "8000").put("City", "Aarhus C")
                .put("Ferieanmodning", new JSONArray().put(vacation));
        // This first run stores the vacation with ISO dates.
        synchronizer(s).synchronize(new JSONArray().put(json));

        // The same vacation, its dates written as dd.MM.yyyy
        String date = String.format("%02d.%02d.%d", tomorrow.getDayOfMonth(), tomorrow.getMonthValue(), tomorrow.getYear());
        // For day 5 of month 3, the format gives "05.03" followed by a dot and the year.
        vacation.put("Startdato", date).put("Slutdato", date);
        synchronizer(s).synchronize(new JSONArray().put(json));

        // After the run with dd.MM.yyyy dates, tomorrow's duty day must still be "Approved".
        assertEquals("Approved", dutyRoster.getDutyDay(read(s, "4714").getId(), tomorrow).getProperty("approval"));
    }

    @Test
    void aTemporaryAddressOfTodayIsKept() throws Exception {
        SympaTestServer s = SympaTestServer.get();
        JSONObject json = new JSONObject().put("MedarbejderNr", "4715").put("Fornavne", "Bo").put("Efternavn", "Dal")
                .put("StreetAddress", "Kajen 9").put("PostalCode", "8000").put("City", "Aarhus C");
        synchronizer(s).synchronize(new JSONArray().put(json));
        // A second location and a period from yesterday to next week that points at it
        Employee e = read(s, "4715");
        // A location built only from a written address, stored through the location service under
        // the sympa user's version modifier.
        GeoLocation temporary = new UnknownGeoLocation("Strandvejen 1, 3000 Helsingoer");
        s.geoLocationService.setResource(temporary, s.geoLocationService.getVersionModifierFactory().getVersionModifier(temporary, Version.Users.sympa));
        Map<String, String> properties = new TreeMap<>(e.getProperties());
        // Writes one period into a copy of the employee's properties, under
        // GeoLocatedResource.PROPERTY_ID. It runs from yesterday to seven days ahead and points at
        // the temporary location's id, so today falls inside it. The -1 arguments are passed as
        // they stand.
        new DateAnnotatedResourceUtil(GeoLocatedResource.PROPERTY_ID).setAnnotatedPeriodsProperty(properties, List.of(new ActiveResourceInactivePeriod(
                LocalDate.now().minusDays(1), -1, LocalDate.now().plusDays(7), -1, temporary.getId(), new HashMap<>())));
        // Stores the employee again with both its home and temporary locations and the new
        // properties, again as the sympa user.
        s.employeeService.setResource(EmployeeFactory.createEmployee(e.getId(), e.getFullName(), List.of(e.getGeoLocation(), temporary), properties),
                s.employeeService.getVersionModifierFactory().getVersionModifier(e, Version.Users.sympa));
        Employee withTemporary = read(s, "4715");

        synchronizer(s).synchronize(new JSONArray().put(json));
        // The unchanged record must not overwrite the temporary address, so the version id must
        // stay the same.
        assertEquals(withTemporary.getVersion().getId(), read(s, "4715").getVersion().getId());

        // A new first name forces a write. The stored address must still be the temporary one,
        // since today lies inside its period.
        json.put("Fornavne", "Bodil");
        synchronizer(s).synchronize(new JSONArray().put(json));
        assertEquals("Strandvejen 1, 3000 Helsingoer", read(s, "4715").getGeoLocation().getWrittenAddress());
    }
}

package dk.jalrolix.dispatch.sympa.impl;

import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.dutyroster.DutyRosterServiceFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.sympa.SympaTestServer;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The Sympa employee synchronization on the service server's data: an employee of the export
 * comes in with name, e-mail, profession and approved vacation.
 */
class EmployeeSynchronizerTest {

    @Test
    void anEmployeeOfTheExportComesIn() throws Exception {
        SympaTestServer s = SympaTestServer.get();
        DutyRosterService dutyRoster = DutyRosterServiceFactory.wrap(s.propertyService, s.activityLogService);
        QualificationService qualifications = QualificationUtil.getQualificationService(s.propertyService);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        JSONObject json = new JSONObject().put("MedarbejderNr", "4711").put("Fornavne", "Karen").put("Efternavn", "Jensen")
                .put("Email", "karen@example.dk").put("StreetAddress", "Kajen 3").put("PostalCode", "8000").put("City", "Aarhus C")
                .put("FagligBaggrund", new JSONArray().put("Kranfoerer"))
                .put("Ferieanmodning", new JSONArray().put(new JSONObject().put("Startdato", tomorrow.toString())
                        .put("Slutdato", tomorrow.toString()).put("Type", "Ferie").put("Godkendelse", 5)));

        new EmployeeSynchronizer(s.employeeService, dutyRoster, ActivityTypeUtil.getActivityTypeService(s.propertyService),
                qualifications, s.resourceGroupService).synchronize(new JSONArray().put(json));

        Employee e = s.employeeService.getResources().stream().filter(r -> "4711".equals(r.getProperty("externalId")))
                .findFirst().orElseThrow();
        assertEquals("Karen Jensen", e.getFullName());
        assertEquals("karen@example.dk", e.getProperty("Email"));
        assertEquals("Kranfoerer", qualifications.getResource(QualificationUtil.getQualifications(e).iterator().next().getReferenceId()).getName());
        assertEquals("Approved", dutyRoster.getDutyDay(e.getId(), tomorrow).getProperty("approval"));
    }
}

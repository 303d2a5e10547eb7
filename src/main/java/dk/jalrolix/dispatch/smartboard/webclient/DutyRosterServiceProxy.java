/*
 * Reads duty days from the host through the generic proxy, set up here with DutyDay as the
 * resource type and Employee as the only source type. getDutyDay asks for one employee's duty days
 * over the single-day range from date to date, logs a severe message when more than one comes
 * back, and returns the first, or null when none does.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

public class DutyRosterServiceProxy extends GenericServiceProxy<DutyDay> implements DutyRosterService {

    public DutyRosterServiceProxy(String host, ResourceJSONUtil<DutyDay> util) {
        super(host, util);
    }

    @Override
    public Class<? extends AbstractResource> getResourceType() {
        return DutyDay.class;
    }

    @Override
    public List<Class<? extends AbstractResource>> getSourceTypes() {
        return Arrays.asList(Employee.class);
    }

    @Override
    public DutyDay getDutyDay(String employeeId, LocalDate date) {
        List<DutyDay> rosters = getResourcesBySource(Employee.class, employeeId, date, date);
        if (rosters.size() > 1) {
            log.severe("More than one duty roster for " + employeeId + " on " + date);
        }
        return rosters.isEmpty() ? null : rosters.get(0);
    }
}

/*
 * Service for duty days organised by date. It declares module ids for duty roster and time
 * registration and a lookup of one employee's duty day on a given date.
 */
package dk.jalrolix.dispatch.dutyroster;

import dk.jalrolix.dispatch.resource.ResourceByDateService;

import java.time.LocalDate;

public interface DutyRosterService extends ResourceByDateService<DutyDay> {

    public static final String DUTYROSTER_MODULE_ID = "dk.jalrolix.dispatch.dutyroster";
    public static final String TIMEREG_MODULE_ID = "dk.jalrolix.dispatch.timereg";


    public DutyDay getDutyDay(String employeeId, LocalDate date);    
}

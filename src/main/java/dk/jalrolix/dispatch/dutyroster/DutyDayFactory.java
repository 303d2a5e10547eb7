/*
 * Creates DutyDayImpl instances. Each overload ends up passing an id, an employee or source id, a
 * date, properties and a version.
 */
package dk.jalrolix.dispatch.dutyroster;

import dk.jalrolix.dispatch.dutyroster.impl.DutyDayImpl;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;

public class DutyDayFactory {

    /**
     * Keeps the id, employee id and date of dd, but uses the given properties and version in place
     * of its own.
     */
    public static DutyDay createDutyDay(DutyDay dd,  Map<String, String> properties, Version version) {
        return new DutyDayImpl(dd.getId(), dd.getEmployeeId(), dd.getDate(), properties, version);
    
    }
    public static DutyDay createDutyDay(String id, String sourceId, LocalDate date, Map<String, String> properties, Version version) {
        return new DutyDayImpl(id, sourceId, date, properties, version);

    }

    /**
     * Generates a random UUID id and assigns the null version.
     */
    public static DutyDay createDutyDay(String sourceId, LocalDate date, Map<String, String> properties) {
        return createDutyDay(UUID.randomUUID().toString(), sourceId, date, properties, Version.getNullVersion());
    }


}

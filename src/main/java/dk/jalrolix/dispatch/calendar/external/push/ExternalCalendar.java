/*
 * Contract for pushing service visits and rota visits to an external calendar. Update and clean
 * calls return property maps that callers store on the visit, and the error sub-id is the key
 * under which a failure message is kept.
 */
package dk.jalrolix.dispatch.calendar.external.push;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.rota.RotaVisit;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;

public interface ExternalCalendar {

    String getExternalErrorSubId();

    Set<LocalDate> getRotaSynsDates();

    boolean acceptUpdate(ServiceVisit originVisit, ServiceVisit updatedvisit);

    boolean acceptUpdate(RotaVisit originVisit, RotaVisit updatedvisit);

    boolean hasExternal(ServiceVisit v);

    Map<String, String> updateCalendar(ServiceVisit previousValue, ServiceVisit updatedValue) throws IOException;

    Map<String, String> cleanCalendar(ServiceVisit v) throws IOException;

    Map<String, String> updateCalendar(RotaVisit previousValue, RotaVisit updatedValue) throws IOException;

    Map<String, String> cleanCalendar(RotaVisit v) throws IOException;

    Map<String, String> handleInformSync(RotaVisit previousValue, RotaVisit updatedValue) throws IOException;

    /**
     * True makes callers use the direct updateCalendar calls instead of requesting sync commands.
     */
    boolean useLegacySync();
}

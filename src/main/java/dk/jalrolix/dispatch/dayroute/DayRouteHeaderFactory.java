/*
 * Builds DefaultDayRouteHeader instances through overloads that fill in defaults. A call with no
 * properties gets an empty immutable map, and a call with no version gets the null version. The
 * overload that takes an existing header keeps only that header's route and date. Its employee,
 * default flag, properties and version come from the arguments instead.
 */
package dk.jalrolix.dispatch.dayroute;

import dk.jalrolix.dispatch.dayroute.impl.DefaultDayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;

public class DayRouteHeaderFactory {

    public static DayRouteHeader createDayRouteHeader(DayRouteHeader drh, Employee employee, boolean isDefault, Map<String, String> properties, Version version) {
        // drh must not be null, because its route and date are read straight from it.
        return createDayRouteHeader(drh.getRoute(), drh.getDate(), employee, isDefault, properties, version);
    }

    public static DayRouteHeader createDayRouteHeader(Route r, LocalDate date, Employee employee, boolean isDefault) {
        return new DefaultDayRouteHeader(r, date, employee, isDefault, Map.of(), Version.getNullVersion());
    }

    public static DayRouteHeader createDayRouteHeader(Route r, LocalDate date, Employee employee, boolean isDefault, Map<String, String> properties) {
        return new DefaultDayRouteHeader(r, date, employee, isDefault, properties, Version.getNullVersion());
    }

    public static DayRouteHeader createDayRouteHeader(Route r, LocalDate date, Employee employee, boolean isDefault, Map<String, String> properties, Version version) {
        return new DefaultDayRouteHeader(r, date, employee, isDefault, properties, version);
    }

}

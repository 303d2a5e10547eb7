/*
 * Imports employees from a semicolon-separated file by supplying the two storage actions that the
 * generic person import calls for each row. Both actions build an employee from the row's name,
 * one geo-location and a property map, store it as a migration version, and register it in the
 * import's lookup map so later rows can find it. Failures are printed and reported as false rather
 * than thrown.
 */
package dk.jalrolix.dispatch.gui.importing;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.HoursSchedule;
import dk.jalrolix.dispatch.version.Version;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public class ImportEmployeesFromCsvFile extends ImportPersonFromCsvFile<Employee> {

    public ImportEmployeesFromCsvFile(
            ResourceGroupService resourceGroupService, 
            EmployeeService employeeService,
            GeoLocationService geoLocationService) {
        super(resourceGroupService, employeeService, geoLocationService);
    }

    @Override
    protected boolean updateResourceAction(Employee r, String name, GeoLocation geoLocation, Map<String, String> propertyUpdate) {
        // Starts false so the method returns true only when building, storing and registering all
        // finish without an exception.
        boolean errorOccured = false;
        try {
            Employee e = EmployeeFactory.createEmployee(r.getId(), name, Arrays.asList(geoLocation), propertyUpdate);
            resourceService.setResource(e, resourceService.getVersionModifierFactory().getVersionModifier(e, Version.Users.migration));
            registerResource(e);
        } catch (Exception e) {
            errorOccured = true;
            e.printStackTrace();
        }
        return !errorOccured;
    }

    @Override
    protected boolean createResourceAction(String name, GeoLocation geoLocation, Map<String, String> propertyUpdate) {
        boolean errorOccured = false;
        try {
        	// New employees get the default week schedule as a JSON string under workSchedule.
        	// This writes into the caller's propertyUpdate map and replaces any workSchedule value
        	// from the file.
        	propertyUpdate.put("workSchedule", HoursJSONConverter.weekHoursToJSON(HoursSchedule.getDefaultWorkSchedule()).toString());
        	
            String id = UUID.randomUUID().toString();
            Employee e = EmployeeFactory.createEmployee(id, name, Arrays.asList(geoLocation), propertyUpdate);
            resourceService.setResource(e, resourceService.getVersionModifierFactory().getVersionModifier(e, Version.Users.migration));
            registerResource(e);
        } catch (Exception e) {
            errorOccured = true;
            e.printStackTrace();
        }
        return !errorOccured;
    }
}

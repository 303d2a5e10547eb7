/*
 * Source of visits from an outside calendar: fetches the visits of one resource over a date range
 * and branch filter, and authenticates an employee with an API key and password.
 */
package dk.jalrolix.dispatch.calendar.external.pull;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.List;

public interface ExternalCalenderVisitProviderInterface {
	List<ServiceVisit> getServiceVisits(AbstractResource r, LocalDate from, LocalDate to,
			ResourceBranchFilter  branch) ;

	void authenticate(Employee e, String apiKey, String password);
	
}

package dk.jalrolix.dispatch.validation;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.PersonalVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.List;

/**
 * ResourceValidator analyses a given resource and returns a list of Violations.
 * @param <R> - type of resource, e.g. RotaVisit, ServiceVisit etc.
 */
public interface ResourceValidator<R extends AbstractResource> {
	/**
	 * Calculates violations.
	 * @param r - resource to analyse
	 * @return list of violations
	 */
	List<Violation> calculate(R r) throws Exception;

	/**
	 * Tests if resouce should be included.
	 * @param r - resource to test
	 * @return true if resource should be included, otherwise false
	 */
	boolean includeResource(R r);

	/**
	 * Returns the day that a resource is regarded as being valid.
	 * @param r - resource
	 * @return valid date
	 */
	LocalDate getDate(R r);

	/**
	 * A violation has to be recalculated when a resource is changed.
	 * This method determines if recalculation is also need for changes to other resources.
	 * @return true if recalculation must also happen on these kind of operations
	 */
	boolean isValidationNeeded(AbstractResource a, AbstractResource b);

	/**
	 * A violation has to be recalculated when a PersonalVisit is changed.
	 * This method determines if recalculation is also need for changes to other resources.
	 * @return true if recalculation must also happen on these kind of operations
	 */
	boolean isValidationNeeded(PersonalVisit a, PersonalVisit b);

	/**
	 * A violation has to be recalculated when a ServiceVisit is changed.
	 * This method determines if recalculation is also need for changes to other resources.
	 * @return true if recalculation must also happen on these kind of operations
	 */
	boolean isValidationNeeded(ServiceVisit a, ServiceVisit b);

	/**
	 * A violation has to be recalculated when a RotaVisit is changed.
	 * This method determines if recalculation is also need for changes to other resources.
	 * @return true if recalculation must also happen on these kind of operations
	 */
	boolean isValidationNeeded(RotaVisit a, RotaVisit b);

	/**
	 * A violation has to be recalculated when a ServiceAgreement is changed.
	 * This method determines if recalculation is also need for changes to other resources.
	 * @return true if recalculation must also happen on these kind of operations
	 */
	boolean isValidationNeeded(ServiceAgreement a, ServiceAgreement b);

	/**
	 * A violation has to be recalculated when an Employee is changed.
	 * This method determines if recalculation is also need for changes to other resources.
	 * @return true if recalculation must also happen on these kind of operations
	 */
	boolean isValidationNeeded(Employee a, Employee b);

	/**
	 * A violation has to be recalculated when a Customer is changed.
	 * This method determines if recalculation is also need for changes to other resources.
	 * @return true if recalculation must also happen on these kind of operations
	 */
	boolean isValidationNeeded(Customer a, Customer b);

	/**
	 * A violation has to be recalculated when a DayRouteHeader is changed.
	 * This method determines if recalculation is also need for changes to other resources.
	 * @return true if recalculation must also happen on these kind of operations
	 */
	boolean isValidationNeeded(DayRouteHeader a, DayRouteHeader b);

	/**
	 * A violation has to be recalculated when a Route is changed.
	 * This method determines if recalculation is also need for changes to other resources.
	 * @return true if recalculation must also happen on these kind of operations
	 */
	boolean isValidationNeeded(Route a, Route b);

	/**
	 * A violation has to be recalculated when a ActivityLog is changed.
	 * This method determines if recalculation is also need for changes to other resources.
	 * @return true if recalculation must also happen on these kind of operations
	 */
	boolean isValidationNeeded(ActivityLog a, ActivityLog b);

	/**
	 * Tells us if the ResourceValidator has been Enabled and should be used.
	 * @return true if we should use validator.
	 */
	boolean isEnabled();

}

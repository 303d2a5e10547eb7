package dk.jalrolix.dispatch.validation;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.PersonalVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.List;

/**
 * Simple interface class for validators. This class is the "front-end" interface 
 * between the internals of the validation framework and the validators "plugged in".
 * 
 * @param <R> the validated resource type
 */
public interface ResourceValidator<R extends AbstractResource> {
	/**
	 * Calculate the violations a given R resource.
	 * 
	 * @param r The resource
	 * @return A list of violations for the resource
	 */
	public List<Violation> calculate(R r) throws Exception;
	
	/**
	 * Return whether a given resource shall be included in the violation calculation.
	 * One example would be to include only future resources.
	 * 
	 * @param r the resource
	 * @return true if the resource should be included in the calculate() method.
	 */
	public boolean includeResource(R r);
	
	/**
	 * Return the date of a given resource. For most resource types this
	 * could simply be a field, but for adapted resources (like the DayRouteHeader
	 * that has a Route as a resource) means that the date might be a field of 
	 * an associate object (i.e. the route).
	 * 
	 * <p>The date returned must be compliant with the filtering by {@link ResourceValidator#includeResource(AbstractResource)}
	 * in that the date of the resource must be left untouched between the filtering and date calculation; after that
	 * the date will be set according to the return value from this method.</p>
	 * 
	 * @param r The resource to calculate the date of
	 * @return the date of the resource
	 */
	public LocalDate getDate(R r);
	
	/**
	 * Return whether a new validation is needed for a given resource. This
	 * could be used for instance to filter updates that does not affect the
	 * registration time fields (points in time/date situation for any of the 
	 * sub-types.
	 *  
	 * @param prev the previous version of the resource, or null
	 * @param current the current version of the resource
	 * @return true if a the validation has to be rerun.
	 */
	public boolean isValidationNeeded(AbstractResource prev, AbstractResource current);

	/**
	 * Per-type variants of the check above. Java picks an overload from the declared argument
	 * types at compile time, so a call whose arguments are declared as AbstractResource reaches
	 * the generic method, never these. As with the generic form, prev may be null when there is no
	 * earlier version, and the day route validators treat that as needing validation.
	 */
	public boolean isValidationNeeded(PersonalVisit prev, PersonalVisit current);
	public boolean isValidationNeeded(ServiceVisit prev, ServiceVisit current);
	public boolean isValidationNeeded(RotaVisit prev, RotaVisit current);
	public boolean isValidationNeeded(ServiceAgreement prev, ServiceAgreement current);
	public boolean isValidationNeeded(Employee prev, Employee current);
	public boolean isValidationNeeded(Customer prev, Customer current);
	/**
	 * DayRouteHeader and Route each get an overload because a day route header is adapted from a
	 * route (see getDate), so a relevant change can arrive through either resource.
	 */
	public boolean isValidationNeeded(DayRouteHeader prev, DayRouteHeader current);
	public boolean isValidationNeeded(Route prev, Route current);
	public boolean isValidationNeeded(ActivityLog prev, ActivityLog current);
	public boolean isValidationNeeded(DutyDay prev, DutyDay current);
	
	/**
	 * Return whether a given validator is enabled. This may reflect the
	 * availability of the underlying data.
	 * @return true if enabled; false otherwise (e.g. dutyroster not installed)
	 */
	public boolean isEnabled();
}

/*
 * Provides a base for validators that decide, for each change of a resource, whether validation
 * has to run. The generic isValidationNeeded looks at the runtime type of the current version and
 * hands both versions to the overload typed for it. Every typed overload here returns false, so a
 * subclass opts in by overriding only the overloads for the resource kinds it reacts to. isEnabled
 * returns true unless a subclass overrides it.
 */
package dk.jalrolix.dispatch.validation.impl;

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
import dk.jalrolix.dispatch.validation.ResourceValidator;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.logging.Logger;

public abstract class AbstractResourceValidator<R extends AbstractResource> implements ResourceValidator<R> {

	/**
	 * Named after the concrete subclass, because getClass() is resolved at runtime.
	 */
	protected final Logger log = Logger.getLogger(getClass().getName());;

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isValidationNeeded(AbstractResource prev, AbstractResource current){
		// Checks run in this order and the first match wins. prev is cast to the same type as
		// current, so it must be null or of that type, or the cast throws ClassCastException.
		if(current instanceof PersonalVisit){
			return isValidationNeeded((PersonalVisit)prev, (PersonalVisit)current);
		}
		if(current instanceof ServiceVisit){
			return isValidationNeeded((ServiceVisit)prev, (ServiceVisit)current);		
		}
		if(current instanceof RotaVisit){
			return isValidationNeeded((RotaVisit)prev, (RotaVisit)current);
		}
		if(current instanceof ServiceAgreement){
			return isValidationNeeded((ServiceAgreement)prev, (ServiceAgreement)current);
		}
		if(current instanceof Employee){
			return isValidationNeeded((Employee)prev, (Employee)current);
		}
		if(current instanceof Customer){
			return isValidationNeeded((Customer)prev, (Customer)current);
		}
		if(current instanceof DayRouteHeader){
			return isValidationNeeded((DayRouteHeader)prev, (DayRouteHeader)current);
		}
		if(current instanceof Route){
			return isValidationNeeded((Route)prev, (Route)current);
		}
		if(current instanceof ActivityLog){
			return isValidationNeeded((ActivityLog)prev, (ActivityLog)current);
		}
		if(current instanceof DutyDay){
			return isValidationNeeded((DutyDay)prev, (DutyDay)current);
		}
		// Reached for a null current, since instanceof is false for null, and for any resource
		// kind not listed above.
		return false;
	}
	
	@Override
	public boolean isValidationNeeded(PersonalVisit prev, PersonalVisit current) {
		return false;
	}

	@Override
	public boolean isValidationNeeded(ServiceVisit prev, ServiceVisit current) {
		return false;
	}

	@Override
	public boolean isValidationNeeded(RotaVisit prev, RotaVisit current) {
		return false;
	}

	@Override
	public boolean isValidationNeeded(ServiceAgreement prev, ServiceAgreement current) {
		return false;
	}

	@Override
	public boolean isValidationNeeded(Employee prev, Employee current) {
		return false;
	}
	
	@Override
	public boolean isValidationNeeded(Customer prev, Customer current) {
		return false;
	}
	
	@Override
	public boolean isValidationNeeded(DayRouteHeader prev, DayRouteHeader current) {
		return false;
	}
	
	@Override
	public boolean isValidationNeeded(Route prev, Route current) {
		return false;
	}
	
	@Override
	public boolean isValidationNeeded(ActivityLog prev, ActivityLog current) {
		return false;
	}

	@Override
	public boolean isValidationNeeded(DutyDay prev, DutyDay current) {
		return false;
	}
}

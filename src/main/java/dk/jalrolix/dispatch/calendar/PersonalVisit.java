/*
 * A service visit that also says whether it is a customer's visit.
 */
package dk.jalrolix.dispatch.calendar;

public interface PersonalVisit extends ServiceVisit {

	public boolean isCustomer();

}

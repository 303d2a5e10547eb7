/*
 * Creates a PersonalVisit by pairing an existing service visit with a customer flag in
 * PersonalVisitImpl.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.calendar.impl.PersonalVisitImpl;

public class PersonalVisitFactory {

	public static PersonalVisit newPersonalVisit( ServiceVisit v, boolean isCustomer ) {
		return new PersonalVisitImpl( v, isCustomer );
	}

}

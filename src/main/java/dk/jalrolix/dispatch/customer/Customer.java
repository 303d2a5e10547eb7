/*
 * Defines a customer as a person with a type, plus the property keys other code reads from a
 * customer, such as "cpr" and "preferredHours".
 */
package dk.jalrolix.dispatch.customer;

import dk.jalrolix.dispatch.admin.Person;

public interface Customer extends Person {

	public static enum Type {
		External, Internal, Undefined
	};
	
	public static final String PROPERTY_RELATIVES="relatives";
	public static final String PROPERTY_PREFERRED_HOURS = "preferredHours";
	public static final String PROPERTY_TYPE = "type";
	public static final String PROPERTY_CPR = "cpr";
	public static final String PROPERTY_CUSTOMER_NO = "kundenr";

	public Type getType();
	
}

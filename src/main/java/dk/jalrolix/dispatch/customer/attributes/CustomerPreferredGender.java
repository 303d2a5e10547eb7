/*
 * Enum-valued customer attribute of type Gender, whose attribute id and property id are both
 * preferredGender.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.admin.Gender;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.ResourceEnumAttribute;

public class CustomerPreferredGender extends ResourceEnumAttribute<Customer, Gender> {

    public final static String DEFAULT_ID = "preferredGender";

    public CustomerPreferredGender() {
        super(DEFAULT_ID, DEFAULT_ID, Gender.class);
    }

}

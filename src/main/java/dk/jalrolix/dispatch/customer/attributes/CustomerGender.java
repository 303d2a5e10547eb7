/*
 * Applies the generic person gender attribute to customers without changing its behaviour.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.admin.attributes.PersonGender;
import dk.jalrolix.dispatch.customer.Customer;

public class CustomerGender extends PersonGender<Customer>
{

}

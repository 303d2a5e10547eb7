/*
 * Renders a customer's triage plans as one attribute string: each plan from TriagePlanUtil becomes
 * its translated level name followed by its criterias property in parentheses, and the pieces are
 * joined by commas.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.TriagePlanUtil;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;

import java.util.stream.Collectors;

public class CustomerTriagePlan extends AbstractPropertyAttribute<Customer> implements PropertyAttributeInterface {

    public static final String DEFAULT_ID = "triagePlan";

    public CustomerTriagePlan() {
        super(DEFAULT_ID, "triagePlan");
    }

    @Override
    public Object getAttribute(Customer c) {
        // A customer with no plans yields an empty string, because joining an empty stream gives
        // "".
        return TriagePlanUtil.getTriagePlans(c).stream()
                .map(p -> translate(p.getLevel().name()) + " (" + p.getProperty("criterias") + ")").collect(Collectors.joining(","));
    }

}

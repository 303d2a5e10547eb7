package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.customer.Customer;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

public class CustomerEmployeeMatchUtil {

    public static final String AVOID_EMPLOYEES_PROPERTY = "avoidEmployees";
    public static final String ALLOW_EMPLOYEES_PROPERTY = "allowEmployees";

    /**
     * The only employees the customer accepts, from the comma-separated property. Empty when the
     * customer has none, so any employee not avoided may come.
     */
    public static Set<String> getEmployeesToAllow(Customer c) {
        String property = c.getProperty(ALLOW_EMPLOYEES_PROPERTY);
        return property != null && !property.isEmpty() ? Set.copyOf(Arrays.asList(property.split(","))) : Set.of();
    }

    /**
     * Splits the comma-separated property without trimming, so spaces stay part of each id. A
     * missing property gives an empty array.
     */
    public static String[] getEmployeesToAvoid(Customer c) {
        String property = c.getProperty(AVOID_EMPLOYEES_PROPERTY);
        return property != null ? property.split(",") : new String[]{};
    }

    public static boolean avoidEmployee(Customer c, String employeeId) {
        String property = c.getProperty(AVOID_EMPLOYEES_PROPERTY);
        // Matches against the split list of ids, not by substring on the whole property text.
        return property != null && Arrays.asList(property.split(",")).contains(employeeId);
    }

    /**
     * prev may be null and then counts as having no property; current must not be null.
     */
    public static boolean employeesToAvoidChanged(Customer prev, Customer current) {
        String prevEmployees = prev != null ? prev.getProperty(AVOID_EMPLOYEES_PROPERTY) : null;
        String currentEmployees = current.getProperty(AVOID_EMPLOYEES_PROPERTY);
        return !Objects.equals(prevEmployees, currentEmployees);
    }

    public static boolean avoidEmployees(Customer customer) {
        return getEmployeesToAvoid(customer).length > 0 ;
    }
}
